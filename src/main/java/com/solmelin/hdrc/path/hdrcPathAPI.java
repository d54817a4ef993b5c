package com.solmelin.hdrc.path;

/**
 * Browses the files of a machine, locally or through a path server.
 */
public interface hdrcPathAPI {
	public void setWorkingDirectory(String dir);

	public String getWorkingDirectory();

	public String nextDirectoryUp(String dir);

	public String[] getFilesInDirectory(String dir);

	public String[] getDirectoriesInDirectory(String dir);

	public String getCallablePath(String dir, String name);

	public String nameFromCallablePath(String callablePath);

	public boolean dirHasParent(String dirPath);

	public long getFileSize(String callablePath);
}
