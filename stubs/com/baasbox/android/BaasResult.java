// Stands in for the BaasBox Android SDK and server: the outcome of a request.
package com.baasbox.android;

public class BaasResult<T> {
	private final T value;
	private final BaasException error;

	BaasResult(T value, BaasException error) {
		this.value = value;
		this.error = error;
	}

	public boolean isSuccess() { return error == null; }
	public boolean isFailed() { return error != null; }
	public BaasException error() { return error; }

	public T get() throws BaasException {
		if (error != null) throw error;
		return value;
	}

	/** Like get(), but a failure is thrown unchecked. */
	public T value() {
		if (error != null) throw new RuntimeException(error);
		return value;
	}
}
