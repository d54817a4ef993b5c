/*
 * Loads small OBJ files with OBJFile.load and checks the parsed lists: vertices, texture
 * coordinates, normals and faces. Comments, blank lines and group or smoothing lines add nothing
 * to them. The tests check that the file handle is released whether loading succeeds or throws,
 * and that a missing file, a non-numeric index and bytes that are not valid UTF-8 each raise an
 * exception.
 */
package com.solmelin.hdrc.utils.objloader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OBJFileTest {
	/** Whether this process still holds the file open (Linux: /proc/self/fd). */
	static boolean heldOpen(Path file) throws IOException {
		// The real path is compared because /proc/self/fd entries link to resolved paths. An entry
		// whose descriptor closes during the listing throws, and it counts as no match.
		Path real = file.toRealPath();
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (IOException e) {
					return false;
				}
			});
		}
	}

	@Test
	void loadsVerticesTexCoordsNormalsAndFaces(@TempDir Path dir) throws IOException {
		Path obj = dir.resolve("mesh.obj");
		// Leading spaces, a blank line, and the g and s lines test how the parser handles lines
		// that are not plain data.
		Files.writeString(obj, "# a quad and a triangle\n"
				+ "v 0 0 0\nv 1.5 0 0\nv 0 2 -1\n   v   3 4 5\n\n"
				+ "vt 0.5 0.25\nvn 0 0 1\ng grp\ns off\n"
				+ "f 1/1/1 2//1 3\nf 1 2 3 4\n");
		OBJFile f = new OBJFile();
		assertTrue(f.load(obj.toString()));
		assertFalse(heldOpen(obj));

		assertEquals(4, f.m_verts.size());
		assertEquals(1.5, f.m_verts.get(1).x);
		assertEquals(-1, f.m_verts.get(2).z);
		assertEquals(5, f.m_verts.get(3).z);
		assertEquals(1, f.m_textureCoords.size());
		assertEquals(0.25, f.m_textureCoords.get(0).y);
		assertEquals(0, f.m_textureCoords.get(0).z); // missing component stays 0
		assertEquals(1, f.m_norms.get(0).z);

		assertEquals(2, f.m_polygons.size());
		OBJPolygon tri = f.m_polygons.get(0);
		assertEquals(List.of(1, 2, 3), tri.m_indices); // kept 1-based, as written
		// "2//1" has an empty texture part and "3" has no slashes, so only the first corner adds a
		// texture index.
		assertEquals(List.of(1), tri.m_texIndices); // empty parts skipped
		assertEquals(List.of(1, 1), tri.m_normIndices);
		assertEquals(List.of(1, 2, 3, 4), f.m_polygons.get(1).m_indices);
	}

	@Test
	void missingFileAndBadIndexThrow(@TempDir Path dir) throws IOException {
		OBJFile f = new OBJFile();
		assertThrows(IOException.class, () -> f.load(dir.resolve("none.obj").toString()));
		Path bad = dir.resolve("bad.obj");
		Files.writeString(bad, "v 0 0 0\nf 1 x 2\n");
		assertThrows(NumberFormatException.class, () -> new OBJFile().load(bad.toString()));
		assertFalse(heldOpen(bad));
		// a byte that is not UTF-8 (a Latin-1 comment) is reported, not read as an empty file
		Files.write(bad, "v 0 0 0\n# mod\u00e8le\nv 1 1 1\n".getBytes(StandardCharsets.ISO_8859_1));
		assertThrows(IOException.class, () -> new OBJFile().load(bad.toString()));
	}
}
