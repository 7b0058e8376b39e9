/*
 * Lets callers implement Callback by overriding only onSuccess, since the failure, cancel, retry
 * and progress hooks do nothing by default.
 */
package com.lansano.library.http.callback;

import com.lansano.library.http.AppException;

public abstract class AbstractCallback<T> implements Callback<T> {
	public abstract void onSuccess(T result);

	public void onFailure(AppException appException) {
	}

	public void onCancel() {
	}

	public void onRetry(int count) {
	}

	public void onProgressUpdate(int currentLength, int totleLength) {
	}

}
