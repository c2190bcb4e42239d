// Stands in for the BaasBox Android SDK and server: a failed request.
package com.baasbox.android;

public class BaasException extends Exception {
	public BaasException(String message) {
		super(message);
	}
}
