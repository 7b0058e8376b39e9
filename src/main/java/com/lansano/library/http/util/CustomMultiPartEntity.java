package com.lansano.library.http.util;

import com.lansano.library.http.callback.UploadProgressListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener, which may be null, the bytes written so far and the
 * entity's content length while it is written.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	private final UploadProgressListener listener;

	public CustomMultiPartEntity(UploadProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		if (listener == null) {
			super.writeTo(outstream);
			return;
		}
		final long totalLength = getContentLength();
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred, totalLength);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred, totalLength);
			}
		});
	}

}
