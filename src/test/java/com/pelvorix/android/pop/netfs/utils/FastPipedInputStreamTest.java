package com.pelvorix.android.pop.netfs.utils;

import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * The pipe's rules that the upload job rests on; the bytes themselves go through it in the upload
 * job's test.
 */
public class FastPipedInputStreamTest {

	@Test
	public void eachSideJoinsOnlyOnce() throws Exception {
		FastPipedInputStream in = new FastPipedInputStream();
		UploadOutputStream out = new UploadOutputStream();
		in.connect(out);
		try {
			// The input side refuses a second writer, even a new one.
			in.connect(new UploadOutputStream());
			fail("input side joined twice");
		} catch (IOException e) {
		}
		try {
			// The output side already holds a pipe, so a new reader can't take it.
			new FastPipedInputStream().connect(out);
			fail("output side joined twice");
		} catch (IOException e) {
		}
	}

	/**
	 * The timeout turns a write that waits for ever into a failure.
	 */
	@Test(timeout = 10000)
	public void writesFailOnceTheReadSideIsClosed() throws Exception {
		FastPipedInputStream in = new FastPipedInputStream();
		UploadOutputStream out = new UploadOutputStream();
		in.connect(out);
		// Closed before any write, so receive fails on its first check instead of waiting for
		// room.
		in.close();
		try {
			// more than the buffer holds: without the check this would wait for ever
			out.write(new byte[1024 * 1024]);
			fail("write after the read side closed");
		} catch (IOException e) {
		}
	}
}
