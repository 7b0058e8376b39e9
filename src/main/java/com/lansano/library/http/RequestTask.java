/*
 * Runs one Request on a background thread and turns its outcome into callback calls on the UI
 * thread. doRequest executes the call through HttpMineUtil and reads a 200 response into a
 * JSONObject. It returns that object or an AppException, and calls itself again after a timeout
 * when retries remain. Retry notices and upload progress travel through publishProgress, whose
 * first value tells which kind it is. onPostExecute untracks the request, then reports success,
 * failure, cancel or an invalid token.
 */
package com.lansano.library.http;

import android.os.AsyncTask;

import com.lansano.library.http.callback.UploadProgressListener;
import com.lansano.library.http.util.HttpMineUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask extends AsyncTask<Void, Integer, Object> {
	/**
	 * These mark values[0] in publishProgress: a retry carries the attempt number next, and a
	 * progress update carries current and total kilobytes.
	 */
	private final int PROGRESS_UPDATE_TYPE_RETRY = -101;
	private final int PROGRESS_UPDATE_TYPE_PROGRESS = -102;

	private Request request = null;

	public RequestTask(Request request) {
		this.request = request;
	}

	@Override
	protected Object doInBackground(Void... params) {
		return doRequest(0);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		int type = values[0];
		switch (type) {
		case PROGRESS_UPDATE_TYPE_RETRY:
			if (request.callback != null) {
				request.callback.onRetry(values[1]);
			}
			break;
		case PROGRESS_UPDATE_TYPE_PROGRESS:
			if (request.callback != null) {
				int currentLength = values[1];
				int totalLength = values[2];
				// A total of zero or less means the size is unknown, so the callback gets 1 of 1
				// rather than a non-positive total.
				if (totalLength <= 0) {// 服务器没有返回totalLength
					currentLength = 1;
					totalLength = 1;
				}
				request.callback.onProgressUpdate(currentLength, totalLength);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Untracking first frees the tag before any callback runs, even for a cancelled request.
		request.removeTaskRequest();
		// A flag still set here means the read loop never saw it, for example when cancel() came
		// after the body was read, so the result is dropped and onCancel is reported.
		if (request.isCancel()) {
			if (request.callback != null) {
				request.callback.onCancel();
			}
			return;
		}

		if (result == null) {
			if (request.callback != null) {
				AppException exception = new AppException(
						AppException.ExceptionStatus.ServerException,
						"connect server fail.");
				request.callback.onFailure(exception);
			}
		} else if (result instanceof AppException) {
			AppException appException = (AppException) result;
			// A token-invalid failure goes only to the listener when one is set, and without one
			// it reaches onFailure like any other error.
			if (appException.getStatus() == AppException.ExceptionStatus.TokenInvalid
					&& request.tokenInvalidListener != null) {
				request.tokenInvalidListener.onTokenInvalid();
			} else {
				if (request.callback != null) {
					// A cancel seen during the read arrives as a CancelException, so it maps to
					// onCancel here.
					if (appException.getStatus() == AppException.ExceptionStatus.CancelException) {
						request.callback.onCancel();
					} else {
						request.callback.onFailure(appException);
					}
				}
			}
		} else if (result instanceof JSONObject) {
			if (request.callback != null) {
				request.callback.onSuccess((JSONObject) result);
			}
		} else if (result instanceof JSONObject) {
			if (request.callback != null) {
				AppException exception = new AppException(
						AppException.ExceptionStatus.ParseJsonException,
						"unnkown result data type.");
				request.callback.onFailure(exception);
			}
		}
	}

	/**
	 * send request
	 */
	private Object doRequest(int retry) {
		// retry counts the attempts already repeated. Every path returns a JSONObject on success
		// or an AppException describing the failure, so no exception leaves this method.
		try {
			HttpResponse httpResponse = null;
			if (request.isNeedProgressUpdate()) {
				httpResponse = HttpMineUtil.createHttpClient(request,
						new UploadProgressListener() {

							@Override
							public void transferred(long currentLength,
									long totleLength) {
								if (request.callback != null) {
									// Sizes are passed as whole kilobytes, for example 5000 of
									// 20480 bytes becomes 4 of 20.
									publishProgress(PROGRESS_UPDATE_TYPE_PROGRESS, (int) (currentLength / 1024), (int) (totleLength / 1024));
								}
							}
						});
			} else {
				httpResponse = HttpMineUtil.createHttpClient(request, null);
			}
			if (null != httpResponse) {
				int code = httpResponse.getStatusLine().getStatusCode();
				switch (code) {
				case HttpStatus.SC_OK:
					ByteArrayOutputStream outStr = new ByteArrayOutputStream();
					InputStream inputStream = httpResponse.getEntity()
							.getContent();
					byte[] buffer = new byte[2048];
					int len = -1;
					// The flag is checked after each chunk of up to 2048 bytes and is reset before
					// returning, so onPostExecute sees a CancelException instead of the flag.
					while ((len = inputStream.read(buffer)) != -1) {
						if (request.isCancel()) {
							request.resetCancel();
							return new AppException(AppException.ExceptionStatus.CancelException,
									"the request has been cancelled");
						}
						outStr.write(buffer, 0, len);
					}
					inputStream.close();
					outStr.flush();
					outStr.close();
					// The body is always decoded as UTF-8 and must be a JSON object, so an array
					// or plain text throws JSONException and becomes a ParseJsonException.
					return new JSONObject(new String(outStr.toByteArray(), "UTF-8"));
				default:
					break;
				}
			}

			// Reached for any status other than 200 and for a null response, and the body of such
			// a response is not read.
			return new AppException(
					AppException.ExceptionStatus.ServerException,
					"attempt to connecte server fail.");

		} catch (IllegalStateException e1) {
			String msg = e1.getMessage();
			if (msg == null) {
				msg = "request server IllegalStateException.";
			}
			return new AppException(
					AppException.ExceptionStatus.IllegalStateException, msg);

		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg == null) {
				msg = "request server IOException.";
			}
			return new AppException(AppException.ExceptionStatus.IOException,
					msg);

		} catch (JSONException e) {
			String msg = e.getMessage();
			if (msg == null) {
				msg = "parse result exception.";
			}
			return new AppException(
					AppException.ExceptionStatus.ParseJsonException, msg);
		} catch (AppException e) {
			// Only timeouts are retried. With getRetryTimes() of 2, attempts run with retry 0, 1
			// and 2, and onRetry receives 1 and then 2. A third timeout is returned as it is.
			if(e.getStatus() == AppException.ExceptionStatus.TimeoutException) {
				if (retry < request.getRetryTimes()) {
					publishProgress(PROGRESS_UPDATE_TYPE_RETRY, retry + 1);
					return doRequest(retry + 1);
				}
			}
			return e;
		}
	}
}
