/*
 * A MultipartEntity in browser-compatible mode with a UTF-8 charset that reports upload progress.
 * writeTo wraps the target stream in a FilterOutputStream that counts bytes and passes the running
 * total to ProgressListener after every write.
 */
package com.bribetor.components.multiPic;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 带进度回调的 multipart 实体: 写出请求体时把已写出的字节数报给 listener。
 * 文件名按 UTF-8 发送, 中文文件名不会变成问号。
 */
@SuppressWarnings("deprecation")
public class CustomMultipartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		// A null boundary lets the parent class generate one.
		super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			// A new counter for each writeTo call, so every write of the entity starts again from
			// zero.
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes the whole chunk through to out. FilterOutputStream's own array write
				// would instead call write(int) once per byte.
				out.write(b, off, len);
				transferred += len;
				// The listener gets the running total, not the chunk size. For example, chunks of
				// 4096 and then 1000 bytes report 4096, then 5096.
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.transferred(++transferred);
			}
		});
	}
}
