/*
 * Handed to CustomMultiPartEntity for upload progress; RequestTask's listener divides both lengths
 * by 1024.
 */
package com.lansano.library.http.callback;

public interface UploadProgressListener {
	public void transferred(long currentLength, long totleLength);
}
