/*
 * Implements the path API on the local file system through java.io.File. The working directory is
 * stored canonical, with '/' separators and a trailing slash, or as ROOT_TOKEN. ROOT_TOKEN is the
 * level above the file system roots: there, directory listing returns the roots, file listing is
 * empty, and nextDirectoryUp returns null. getCallablePath joins dir and name by plain
 * concatenation, so dir must end with a separator.
 */
package com.solmelin.hdrc.path;

import java.io.File;
import java.io.IOException;

/**
 * This class implements hdrcPathAPI interface using java.io
 * File classes.
 */
public class hdrcPathAPIFileSystem implements hdrcPathAPI {
	private String m_workingDir;
	
	/** The token which represents the root OR top-level */
	public static final String ROOT_TOKEN = "***root***";
	
	public hdrcPathAPIFileSystem() {
		// An empty path canonicalizes to the process's current directory.
		setWorkingDirectory("");
	}
	
	@Override
	public void setWorkingDirectory(String dir) {
		if (dir.equals(ROOT_TOKEN)) {
			m_workingDir = ROOT_TOKEN;
			return;
		}
		
		File f = new File(dir);
		
		try {
			m_workingDir = f.getCanonicalPath();
			// On Windows, for example, C:\data becomes C:/data/ after this step and the next.
			m_workingDir = m_workingDir.replace('\\', '/');
			
			if (!m_workingDir.endsWith("/"))
				m_workingDir += "/";
			
			// A missing directory is replaced by its parent, recursively, until an existing one or
			// ROOT_TOKEN is reached; for example /a/missing becomes /a/.
			if (!f.getCanonicalFile().exists()) {
				setWorkingDirectory(nextDirectoryUp(f.getCanonicalPath()));
			}
		} catch (IOException ioe) {
			m_workingDir = "";
		}
	}
	
	@Override
	public String getWorkingDirectory() {
		return m_workingDir;
	}
	
	@Override
	public String nextDirectoryUp(String dir) {
		if (dir.equals(ROOT_TOKEN))
			return null;
		
		File f = new File(dir);
		String result = f.getParent();
		// getParent is null for a root such as "/", so going up from a root leads to ROOT_TOKEN.
		if (result == null) {
			return ROOT_TOKEN;
		} else {
			return result;
		}
	}
	
	@Override
	public String[] getFilesInDirectory(String dir) {
		if (dir.equals(ROOT_TOKEN))
			return new String[] {};
		
		File f = new File(dir);
		File[] list = f.listFiles();
		
		if (list == null)
			return new String[] {};
		
		// Two passes: the first counts regular files so the result array has exactly that size,
		// and the second fills it.
		int num = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile())
				num++;
		}
		
		String[] result = new String[num];
		num = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile()) {
				result[num] = list[i].getName();
				num++;
			}
		}
		return result;
	}
	
	@Override
	public String[] getDirectoriesInDirectory(String dir) {
		if (dir.equals(ROOT_TOKEN)) {
			// Roots are returned as full paths, which is why getCallablePath passes the name
			// through unchanged at ROOT_TOKEN.
			File[] list = File.listRoots();
			String[] result = new String[list.length];
			
			for (int i = 0; i < list.length; i++) {
				result[i] = list[i].toString();
			}
			
			return result;
		}
		
		File f = new File(dir);
		File[] list = f.listFiles();
		
		if (list == null)
			return new String[] {};
		
		int num = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory())
				num++;
		}
		
		String[] result = new String[num];
		num = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				result[num] = list[i].getName();
				num++;
			}
		}
		
		return result;
	}
	
	@Override
	public String getCallablePath(String dir, String name) {
		if (dir.equals(ROOT_TOKEN)) {
			return name;
		}
		
		File f = new File((dir + name));
		try {
			return f.getCanonicalPath();
		} catch (IOException ioe) {
			return "";
		}
	}
	
	@Override
	public String nameFromCallablePath(String callablePath) {
		File f = new File(callablePath);
		return f.getName();
	}
	
	@Override
	public boolean dirHasParent(String dirPath) {
		return (nextDirectoryUp(dirPath) != null);
	}
	
	@Override
	public long getFileSize(String callablePath) {
		File f = new File(callablePath);
		// File.length returns 0 for a path that does not exist.
		return f.length();
	}
	
}
