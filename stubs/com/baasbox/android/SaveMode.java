// Stands in for the BaasBox Android SDK and server: save modes (the server never compares versions).
package com.baasbox.android;

public enum SaveMode {
	IGNORE_VERSION
}
