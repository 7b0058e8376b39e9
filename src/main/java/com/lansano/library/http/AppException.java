package com.lansano.library.http;

/**
 * A failed request, with the status that tells what went wrong.
 */
public class AppException extends Exception {
	public static enum ExceptionStatus {
		ServerException, TokenInvalid, CancelException, ParseJsonException, IllegalStateException, IOException, TimeoutException, FileNotFoundException
	};

	private ExceptionStatus status;

	public AppException(ExceptionStatus status, String message) {
		super(message);
		this.status = status;
	}

	public ExceptionStatus getStatus() {
		return status;
	}

}
