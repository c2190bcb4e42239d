// Stands in for the BaasBox Android SDK and server: JSON error.
package com.baasbox.android.json;

public class JsonException extends RuntimeException {
	public JsonException(String message) {
		super(message);
	}
}
