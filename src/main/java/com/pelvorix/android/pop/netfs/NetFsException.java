package com.pelvorix.android.pop.netfs;

/**
 * Thrown by a network file system when a call to its service can't be made.
 */
public class NetFsException extends Exception {
	/**
	 * Fixed, so the serialized form stays the same.
	 */
	private static final long serialVersionUID = 1L;
}
