package com.pelvorix.android.pop.netfs;

/**
 * One entry of a network file system, as the host shows it. Times are in ms since the epoch.
 */
public class NetFileInfo {
	public String path;
	public String name;
	/**
	 * From Megacloud this is rounded down to whole seconds.
	 */
	public long lastModifiedTime;
	public long size;
	public boolean readable;
	public boolean writable;
	public boolean hidden;
	public boolean isDirectory;
	public int folder_type;
}
