// Stands in for the BaasBox Android SDK and server: the callback of a request.
package com.baasbox.android;

public interface BaasHandler<T> {
	BaasHandler NOOP = new BaasHandler() {
		@Override
		public void handle(BaasResult result) {
		}
	};

	void handle(BaasResult<T> result);
}
