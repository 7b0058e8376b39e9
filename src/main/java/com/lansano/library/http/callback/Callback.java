package com.lansano.library.http.callback;

import com.lansano.library.http.AppException;

/**
 * Hears how a Request ends, on the UI thread. AbstractCallback is its default implementation.
 */
public interface Callback<T> {
	public void onSuccess(T result);

	public void onFailure(AppException appException);

	public void onCancel();

	public void onRetry(int count);

	public void onProgressUpdate(int currentLength, int totleLength);
}
