package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcPolygonUtilContext;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVertexCallListContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrc.utils.objloader.OBJFile;
import com.solmelin.hdrcsrv.POLYGON_EXTRACT_PARAMS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeshTest {
	@Test
	void aListFromAnObjFileSurvivesAnStlRoundTrip(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		Path obj = Files.writeString(dir.resolve("m.obj"), "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0.5 0.5 2\nf 1 2 3 4\nf 1 2 5\n");
		OBJFile file = new OBJFile();
		assertTrue(file.load(obj.toString()));
		hdrcVertexCallListContext vcl = sc.createVertexCallList();
		assertTrue(vcl.initFromOBJ(file));
		assertEquals(9, vcl.getNumVertices()); // the quad as two triangles, and the triangle

		hdrcPolygonUtilContext util = sc.createPolygonUtil();
		String stl = dir.resolve("m.stl").toString();
		assertEquals(0, util.saveSTL(stl, vcl));
		hdrcVertexCallListContext back = sc.createVertexCallList();
		assertEquals(0, util.loadSTL(stl, back, 0));
		assertEquals(9, back.getNumVertices());
		assertArrayEquals(vcl.lockVertices(0, 9), back.lockVertices(0, 9));
		assertEquals(2f, back.lockVertices(8, 1)[2]);
		sc.disconnect();
	}

	@Test
	void extractPolygonsGivesTheFacesAroundTheSegmentedBlock(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext vdc = TestVolumes.block(sc, dir, 16, 0, 16);
		hdrcOctreeContext octree = sc.createOctree(vdc.getNID());
		byte[] map = new byte[16 * 16 * 16];
		for (int i = 0; i < map.length; i++) // keep the block x 4..7, y 4..9, z 4..11
			map[i] = (byte) (i % 16 >= 4 && i % 16 < 8 && i / 16 % 16 >= 4 && i / 16 % 16 < 10 && i / 256 >= 4 && i / 256 < 12 ? 1 : 0);
		octree.setSegmentationMap(map);
		hdrcVertexCallListContext vcl = sc.createVertexCallList();
		assertEquals(0, sc.createPolygonUtil().extractPolygons(vcl, new POLYGON_EXTRACT_PARAMS(), vdc, octree));
		int faces = 2 * (4 * 6 + 6 * 8 + 4 * 8);
		assertEquals(4 * faces, vcl.getNumVertices());
		assertEquals(6 * faces, vcl.getNumIndices());
		float[] v = vcl.lockVertices(0, 4 * faces);
		for (int i = 0; i < v.length; i += 3) { // voxel k lies at k - 7.5: the block spans x -4..0, y -4..2, z -4..4
			assertTrue(v[i] >= -4 && v[i] <= 0 && v[i + 1] >= -4 && v[i + 1] <= 2 && v[i + 2] >= -4 && v[i + 2] <= 4);
			assertTrue(v[i] == -4 || v[i] == 0 || v[i + 1] == -4 || v[i + 1] == 2 || v[i + 2] == -4 || v[i + 2] == 4);
		}
		sc.disconnect();
	}
}
