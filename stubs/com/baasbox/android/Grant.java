// Stands in for the BaasBox Android SDK and server: an access right.
package com.baasbox.android;

public enum Grant {
	ALL, READ, UPDATE, DELETE
}
