/*
 * Exercises hdrcPathAPIFileSystem on a temporary tree. It covers the working-directory format
 * (forward slashes, trailing slash), listing files and folders apart, callable paths, file sizes,
 * walking up to ROOT_TOKEN, and falling back to the nearest existing ancestor when a folder is
 * missing.
 */
package com.solmelin.hdrc.path;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class hdrcPathAPIFileSystemTest {

	/**
	 * Sorts in place and returns the same array, so the assertions do not depend on listing order.
	 */
	static String[] sorted(String[] a) {
		Arrays.sort(a);
		return a;
	}

	@Test
	void browsesAFolder(@TempDir Path tmp) throws IOException {
		// toRealPath resolves links in the temp path, so the expected strings match the resolved
		// form that the file system reports.
		Path root = tmp.toRealPath();
		Files.writeString(root.resolve("a.txt"), "hello");
		Files.write(root.resolve("b.raw"), new byte[3]);
		Files.createDirectory(root.resolve("sub1"));
		Files.createDirectory(root.resolve("sub2"));
		Files.writeString(root.resolve("sub1").resolve("inner.txt"), "x");

		hdrcPathAPIFileSystem fs = new hdrcPathAPIFileSystem();
		fs.setWorkingDirectory(root.toString());
		String wd = fs.getWorkingDirectory();
		assertEquals(root.toString().replace('\\', '/') + "/", wd);

		assertArrayEquals(new String[] { "a.txt", "b.raw" }, sorted(fs.getFilesInDirectory(wd)));
		assertArrayEquals(new String[] { "sub1", "sub2" }, sorted(fs.getDirectoriesInDirectory(wd)));

		String file = fs.getCallablePath(wd, "a.txt");
		assertEquals(root.resolve("a.txt").toString(), file);
		assertEquals("a.txt", fs.nameFromCallablePath(file));
		assertEquals(5, fs.getFileSize(file));
		// A file that does not exist reports size 0 rather than throwing.
		assertEquals(0, fs.getFileSize(fs.getCallablePath(wd, "gone.txt")));

		String sub = fs.getCallablePath(wd, "sub1");
		assertArrayEquals(new String[] { "inner.txt" }, fs.getFilesInDirectory(sub));
		assertEquals(root.toString(), fs.nextDirectoryUp(sub));
		assertTrue(fs.dirHasParent(wd));
		// a file is not a folder: nothing listed
		assertEquals(0, fs.getDirectoriesInDirectory(file).length);
	}

	@Test
	void missingFolderFallsBackToAncestorAndTopIsRootToken(@TempDir Path tmp) throws IOException {
		Path root = tmp.toRealPath();
		hdrcPathAPIFileSystem fs = new hdrcPathAPIFileSystem(); // starts in the current directory
		assertEquals(new File("").getCanonicalPath().replace('\\', '/') + "/", fs.getWorkingDirectory());
		// Two levels of the path are missing, so the working directory falls back to root, the
		// nearest folder that exists.
		fs.setWorkingDirectory(root.resolve("missing").resolve("deeper").toString());
		assertEquals(root.toString().replace('\\', '/') + "/", fs.getWorkingDirectory());

		// walking up ends at the root token, which has no parent
		String dir = root.toString();
		String up;
		while (!(up = fs.nextDirectoryUp(dir)).equals(hdrcPathAPIFileSystem.ROOT_TOKEN))
			dir = up;
		assertFalse(fs.dirHasParent(hdrcPathAPIFileSystem.ROOT_TOKEN));
		String top = hdrcPathAPIFileSystem.ROOT_TOKEN;
		assertEquals(0, fs.getFilesInDirectory(top).length);
		String[] roots = fs.getDirectoriesInDirectory(top);
		assertTrue(Arrays.asList(roots).contains(dir), dir);
		assertEquals(dir, fs.getCallablePath(top, dir));

		fs.setWorkingDirectory(top);
		assertEquals(top, fs.getWorkingDirectory());
	}
}
