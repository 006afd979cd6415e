package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * The read side of a pipe whose write side is an UploadOutputStream, each side on its own
 * thread. A read blocks until bytes arrive or the write side is closed, which gives the end of
 * the stream. A write waits while the buffer is full. Once this side is closed, writes fail.
 */
public class FastPipedInputStream extends InputStream {
	private static final int BUFFER_SIZE = 64 * 1024;

	private final byte[] buffer = new byte[BUFFER_SIZE];
	private int readPos = 0;
	private int count = 0;
	private boolean connected = false;
	private boolean writerClosed = false;
	private boolean readerClosed = false;

	/**
	 * Joins this stream to its write side. Each side can be joined only once.
	 */
	public synchronized void connect(UploadOutputStream out) throws IOException {
		if (connected || out.pipe != null) {
			throw new IOException("Already connected");
		}
		out.pipe = this;
		connected = true;
	}

	/**
	 * Called by the write side. Copies the bytes into the buffer, waiting for room as it goes.
	 */
	synchronized void receive(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (readerClosed) {
				throw new IOException("Pipe closed");
			}
			if (writerClosed) {
				throw new IOException("Write end closed");
			}
			// The loop goes round after each wait, so a close on either side still ends a writer
			// that was waiting for room.
			if (count == buffer.length) {
				waitForChange();
				continue;
			}
			// The ring wraps. With readPos 65000 and count 1000, the write starts at 66000 % 65536
			// = 464.
			int writePos = (readPos + count) % buffer.length;
			// n stops at the free space and at the array's end. A write that wraps is therefore
			// copied in two passes of the loop.
			int n = Math.min(len, Math.min(buffer.length - count, buffer.length - writePos));
			System.arraycopy(b, off, buffer, writePos, n);
			count += n;
			off += n;
			len -= n;
			// Both sides wait on this one monitor, so each change wakes the other side.
			notifyAll();
		}
	}

	/**
	 * Called by the write side when it is closed: the reader gets the rest, then the end.
	 */
	synchronized void receivedLast() {
		writerClosed = true;
		notifyAll();
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		if (read(one, 0, 1) < 0) {
			return -1;
		}
		// The mask keeps byte 0xff at 255, so it can't be mistaken for the end (-1).
		return one[0] & 0xff;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (readerClosed) {
			throw new IOException("Pipe closed");
		}
		// A zero-length read returns at once, even when no bytes have arrived.
		if (len == 0) {
			return 0;
		}
		// A wakeup can come with the buffer still empty. The end is only reported once everything
		// written has been read.
		while (count == 0) {
			if (writerClosed) {
				return -1;
			}
			waitForChange();
		}
		// A read stops at the array's end. The bytes after the wrap come on the next call.
		int n = Math.min(len, Math.min(count, buffer.length - readPos));
		System.arraycopy(buffer, readPos, b, off, n);
		readPos = (readPos + n) % buffer.length;
		count -= n;
		notifyAll();
		return n;
	}

	@Override
	public synchronized void close() {
		readerClosed = true;
		notifyAll();
	}

	private void waitForChange() throws IOException {
		try {
			wait();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}
}
