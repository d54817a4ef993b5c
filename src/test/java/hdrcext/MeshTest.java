/*
 * Checks that vertex call lists on the render server at localhost port 4000 hold their geometry
 * across three paths: a list read from an OBJ text, saved as STL and loaded back; a list extracted
 * as polygons around a segmented block of voxels; and a coloured line list, moved by its
 * transform, drawn into a MIP image with the volume. Each test opens its own server context and
 * disconnects at its end. TestVolumes builds the volumes as files in the temporary directory.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcPolygonUtilContext;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVertexCallListContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrc.utils.objloader.OBJFile;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POLYGON_EXTRACT_PARAMS;
import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeshTest implements hdrcDefines {
	@Test
	void aListFromAnObjFileSurvivesAnStlRoundTrip(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		// Five positions and one normal: the quad face gives every corner normal 1, and the
		// triangle 1 2 5 names no normal. Its apex is at (0.5, 0.5, 2).
		Path obj = Files.writeString(dir.resolve("m.obj"), "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0.5 0.5 2\nvn 0 0 -1\nf 1//1 2//1 3//1 4//1\nf 1 2 5\n");
		OBJFile file = new OBJFile();
		assertTrue(file.load(obj.toString()));
		hdrcVertexCallListContext vcl = sc.createVertexCallList();
		assertTrue(vcl.initFromOBJ(file));
		assertEquals(9, vcl.getNumVertices()); // the quad as two triangles, and the triangle
		// Three floats per vertex, so n[3 * i + 2] is the z of vertex i.
		float[] n = vcl.lockNormals(0, 9);
		for (int i = 0; i < 6; i++) // the quad's corners keep the file's one normal, though there are more vertices
			assertEquals(-1f, n[3 * i + 2], "corner " + i);
		// Index 19 is the y of vertex 6, the triangle's first corner. The edges (1,0,0) and
		// (0.5,0.5,2) cross to (0, -2, 0.5), so that y is negative.
		assertTrue(n[6 * 3 + 1] < 0); // the triangle has none: its face normal

		hdrcPolygonUtilContext util = sc.createPolygonUtil();
		String stl = dir.resolve("m.stl").toString();
		// Both STL calls answer 0 when they succeed.
		assertEquals(0, util.saveSTL(stl, vcl));
		hdrcVertexCallListContext back = sc.createVertexCallList();
		assertEquals(0, util.loadSTL(stl, back, 0));
		assertEquals(9, back.getNumVertices());
		// Only the positions are compared; the normals read back are not checked.
		assertArrayEquals(vcl.lockVertices(0, 9), back.lockVertices(0, 9));
		// Vertex 8 is the triangle's apex, so the order of the vertices survives the round trip as
		// well.
		assertEquals(2f, back.lockVertices(8, 1)[2]);
		sc.disconnect();
	}

	@Test
	void extractPolygonsGivesTheFacesAroundTheSegmentedBlock(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext vdc = TestVolumes.block(sc, dir, 16, 0, 16);
		hdrcOctreeContext octree = sc.createOctree(vdc.getNID());
		// The index is decoded below as x + 16 * y + 256 * z.
		byte[] map = new byte[16 * 16 * 16];
		for (int i = 0; i < map.length; i++) // keep the block x 4..7, y 4..9, z 4..11
			map[i] = (byte) (i % 16 >= 4 && i % 16 < 8 && i / 16 % 16 >= 4 && i / 16 % 16 < 10 && i / 256 >= 4 && i / 256 < 12 ? 1 : 0);
		octree.setSegmentationMap(map);
		hdrcVertexCallListContext vcl = sc.createVertexCallList();
		assertEquals(0, sc.createPolygonUtil().extractPolygons(vcl, new POLYGON_EXTRACT_PARAMS(), vdc, octree));
		// One face per voxel side on the hull of the 4 x 6 x 8 block: 6*8 on each x side, 4*8 on
		// each y side, 4*6 on each z side, which makes 2 * 104 = 208.
		int faces = 2 * (4 * 6 + 6 * 8 + 4 * 8);
		// Each face is a square of 4 vertices with 6 indices, two triangles, so 832 vertices and
		// 1248 indices.
		assertEquals(4 * faces, vcl.getNumVertices());
		assertEquals(6 * faces, vcl.getNumIndices());
		float[] v = vcl.lockVertices(0, 4 * faces);
		for (int i = 0; i < v.length; i += 3) { // voxel k lies at k - 7.5: the block spans x -4..0, y -4..2, z -4..4
			assertTrue(v[i] >= -4 && v[i] <= 0 && v[i + 1] >= -4 && v[i + 1] <= 2 && v[i + 2] >= -4 && v[i + 2] <= 4);
			// Every vertex sits on one of the block's six bounding planes, so no vertex lies
			// inside the block.
			assertTrue(v[i] == -4 || v[i] == 0 || v[i + 1] == -4 || v[i + 1] == 2 || v[i + 2] == -4 || v[i + 2] == 4);
		}
		sc.disconnect();
	}

	@Test
	void aColouredMovedListIsDrawnWithTheVolume(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcRenderEngineContext rec = sc.createRenderEngine(RENDER_ENGINE_ID_MIP);
		rec.setVolumeData(TestVolumes.block(sc, dir, 32, 12, 20), null);
		hdrcVertexCallListContext vcl = sc.createVertexCallList();
		vcl.setType(VCL_TYPE_LINES);
		vcl.setNumVertices(2);
		float[] v = vcl.lockVertices(0, 2); // x -20..20 mm at y 0
		v[0] = -20;
		v[3] = 20;
		vcl.unlockVertices(true, 0, 2);
		vcl.setUniformColor(255, 128, 0, 255);
		MATRIX44D m = vcl.getTransform();
		m.m24 = 10; // moved 10 mm along y
		vcl.setTransform(m);
		// The edited vertices, colour and transform are passed on in one update call, before the
		// render params refer to the list.
		assertEquals(0, sc.updateVertexCallLists(new hdrcVertexCallListContext[] { vcl }));

		POLYGON_PARAMS pp = new POLYGON_PARAMS();
		// The chained assignment sets both the mask and the list count to 1, matching the single
		// list added below.
		pp.Mask = pp.NumCallLists = 1;
		pp.CallLists.add(vcl);
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Mask = RPM_RENDER_TYPE | RPM_RENDER_IMAGE_SIZE;
		rp.RenderType = RT_THICK_MIP;
		rp.RenderImageSize.cx = rp.RenderImageSize.cy = 64;
		rec.setRenderParams(rp, pp);
		VOLVISIMAGE vi = new VOLVISIMAGE(), out = new VOLVISIMAGE();
		vi.Stage = 7;
		assertEquals(0, rec.render(vi, out));
		// With k = 3 * 2708 = 8124, the pixel is row 42 (32 + 10) and column 20 (32 - 12). The
		// line spans x -20..20, so that column lies on it.
		int k = 3 * (42 * 64 + 20); // 1 pixel per mm: row 32 + 10, the line's pixel 12 mm left of the centre
		// The colour set as (255, 128, 0) is stored in reverse order.
		assertArrayEquals(new byte[] { 0, (byte) 128, (byte) 255 }, java.util.Arrays.copyOfRange(out.Data, k, k + 3)); // BGR
		assertEquals(0, out.Data[3 * (32 * 64 + 20)]); // not at y 0
		sc.disconnect();
	}
}
