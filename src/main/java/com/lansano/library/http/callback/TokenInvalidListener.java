/*
 * Called by RequestTask, instead of the callback, after a token-invalid failure.
 */
package com.lansano.library.http.callback;

public interface TokenInvalidListener {
	public void onTokenInvalid();
}
