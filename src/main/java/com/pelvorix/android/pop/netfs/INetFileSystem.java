/*
 * Declares the calls a host makes on one network file system. In the shown callers setConfigDir
 * comes first. Then getOAuthLoginUrl and getUserLoginName turn a finished sign-in into the account
 * name that every later call passes. addServer and authenticate reopen an account that an earlier
 * instance saved.
 */
package com.pelvorix.android.pop.netfs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A network file system as the host (the file manager) holds it. Accounts are signed in over
 * OAuth, then every call names the account it works on.
 */
public interface INetFileSystem {
	void setConfigDir(String configDir, String privateDir);

	String getOAuthLoginUrl();

	String getUserLoginName(String user);

	boolean addServer(String username, String passwd) throws NetFsException;

	boolean authenticate(String user, String passwd) throws NetFsException;

	void delServer(String username, String passwd);

	/**
	 * The Megacloud tests key the returned map by each entry's full path, such as /Docs/a b+c.txt,
	 * and pass null for callback and args.
	 */
	Map<String, NetFileInfo> listFiles(String user, String passwd, String path,
			boolean updateCache, INetRefreshCallback callback,
			HashMap<String, Object> args) throws NetFsException;

	NetFileInfo getFileInfo(String user, String passwd, String path,
			boolean refreshCache) throws NetFsException;

	boolean exists(String user, String passwd, String path,
			boolean refreshCache) throws NetFsException;

	boolean isDir(String user, String passwd, String path)
			throws NetFsException;

	long getFileLength(String user, String passwd, String path)
			throws NetFsException;

	boolean mkDirs(String user, String passwd, String path)
			throws NetFsException;

	boolean createFile(String user, String passwd, String path,
			boolean bDirectory) throws NetFsException;

	/**
	 * In the Megacloud tests a failed upload shows only as an IOException from the stream's close,
	 * so callers must close it and check.
	 */
	OutputStream getFileOutputStream(String user, String passwd, String path,
			long size, boolean refreshCache) throws NetFsException;

	/**
	 * offset is where reading starts: from offset 6 of "milk, eggs" the Megacloud test reads
	 * "eggs".
	 */
	InputStream getFileInputStream(String user, String passwd, String path,
			long offset) throws NetFsException;

	boolean renameFile(String user, String passwd, String src, String dst)
			throws NetFsException;

	boolean copyFile(String user, String passwd, String src, String dst)
			throws NetFsException;

	boolean moveFile(String user, String passwd, String src, String dst)
			throws NetFsException;

	boolean deleteFile(String user, String passwd, String path)
			throws NetFsException;
}
