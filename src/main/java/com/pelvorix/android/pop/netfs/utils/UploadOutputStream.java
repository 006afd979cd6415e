package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * The caller's side of an upload. Bytes written here go through the pipe to the upload thread,
 * which sends them and records the outcome. close ends the pipe, waits for that thread and throws
 * when the upload was not recorded as a success.
 */
public class UploadOutputStream extends OutputStream {
	FastPipedInputStream pipe = null;
	private Thread task = null;
	/**
	 * Written on the upload thread and read in close. It stays false unless setResult(true) is
	 * called.
	 */
	private volatile boolean result = false;

	public void setTask(Thread task, FastPipedInputStream in) {
		this.task = task;
		this.pipe = in;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (pipe == null) {
			throw new IOException("Pipe not connected");
		}
		pipe.receive(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (pipe != null) {
			// This has to come before join. Until the read side sees the end, the upload thread
			// keeps waiting for bytes and join never returns.
			pipe.receivedLast();
		}
		if (task != null) {
			try {
				task.join();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		// An upload thread that never records a success makes close throw, even after every write
		// went through.
		if (!result) {
			throw new IOException("Upload failed");
		}
	}
}
