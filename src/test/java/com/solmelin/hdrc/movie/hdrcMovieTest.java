package com.solmelin.hdrc.movie;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class hdrcMovieTest {
	private static final double EPS = 1e-9;

	static hdrcMovieMakerKeyFrame key(double x, double y, double z, float zoom, double len, int interp) {
		RENDER_PARAMS p = new RENDER_PARAMS();
		p.Transform.setIdentity();
		p.Transform.setOffsetVector(x, y, z);
		p.Zoom = zoom;
		p.RenderImageSize.cx = 256;
		p.RenderImageSize.cy = 256;
		return new hdrcMovieMakerKeyFrame(p, len, interp);
	}

	static hdrcMovie lPath() {
		hdrcMovie m = new hdrcMovie();
		m.m_movieName = "L path";
		int lin = hdrcMovieMakerKeyFrame.MMKF_INTERP_LINEAR;
		m.insertFrame(0, key(0, 0, 0, 1, 2, lin));
		m.insertFrame(1, key(10, 0, 0, 1, 3, lin));
		m.insertFrame(2, key(10, 20, 0, 4, 0, lin));
		return m;
	}

	static void assertOffset(double x, double y, double z, RENDER_PARAMS p) {
		VECTOR3D o = p.Transform.getOffsetVector();
		assertEquals(x, o.x, EPS);
		assertEquals(y, o.y, EPS);
		assertEquals(z, o.z, EPS);
	}

	@Test
	void keyFramePathSavedLoadedAndSampled() throws IOException {
		hdrcMovie movie = lPath();
		assertEquals(5, movie.getTotalTime(), EPS); // the last frame's length is not travelled

		// t=3.5 is half way through the second segment; zoom goes through its reciprocal
		// (1 -> 4 gives 1.6) and is rescaled from the 256 image to the 512 window
		RENDER_PARAMS f = movie.getFrame(3.5, 512);
		assertOffset(10, 10, 0, f);
		assertEquals(3.2f, f.Zoom, 1e-5);
		assertEquals(1, f.Transform.m11, EPS);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		movie.save(new DataOutputStream(bos));
		hdrcMovie loaded = new hdrcMovie();
		loaded.load(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));

		assertEquals("L path", loaded.m_movieName);
		assertEquals(3, loaded.getNumFrames());
		assertEquals(5, loaded.getTotalTime(), EPS);
		RENDER_PARAMS g = loaded.getFrame(3.5, 512);
		assertOffset(10, 10, 0, g);
		assertEquals(f.Zoom, g.Zoom);
		assertOffset(5, 0, 0, loaded.getFrame(1, 512));

		// a fused key frame keeps its window type and second params, in a movie and on its own
		hdrcMovieMakerKeyFrame fused = new hdrcMovieMakerKeyFrame(key(1, 2, 3, 1, 0, 0).m_parms1,
				key(4, 5, 6, 2, 0, 0).m_parms1, hdrcMovie.WINDOW_TYPE_FUSION_ADD, 2, 0);
		movie = new hdrcMovie();
		movie.insertFrame(0, fused);
		bos.reset();
		movie.save(new DataOutputStream(bos));
		loaded = new hdrcMovie();
		loaded.load(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
		assertEquals(hdrcMovie.WINDOW_TYPE_FUSION_ADD, loaded.getFrameAt(0).m_windowType);
		assertOffset(4, 5, 6, loaded.getFrameAt(0).m_parms2);
		bos.reset();
		fused.save(new DataOutputStream(bos));
		hdrcMovieMakerKeyFrame back = key(0, 0, 0, 1, 0, 0);
		back.load(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
		assertEquals(2, back.m_segmentLength);
		assertEquals(hdrcMovie.WINDOW_TYPE_FUSION_ADD, back.m_windowType);
		assertOffset(4, 5, 6, back.m_parms2);
	}

	@Test
	void constantVelocityRetimesBySegmentDistance() {
		hdrcMovie movie = lPath();
		movie.setConstantVelocity(10); // 30 units of path -> 3 time units, split 10:20
		assertEquals(3, movie.getTotalTime(), EPS);
		assertEquals(1, movie.getFrameAt(0).m_segmentLength, EPS);
		assertEquals(2, movie.getFrameAt(1).m_segmentLength, EPS);
		// after 2 time units 20 units are travelled: 10 on the first leg, 10 on the second
		assertOffset(10, 10, 0, movie.getFrame(2, 256));

		// a turn on the spot: no distance, so the lengths stay
		movie = new hdrcMovie();
		movie.insertFrame(0, key(1, 2, 3, 1, 2, hdrcMovieMakerKeyFrame.MMKF_INTERP_LINEAR));
		movie.insertFrame(1, key(1, 2, 3, 4, 0, hdrcMovieMakerKeyFrame.MMKF_INTERP_LINEAR));
		movie.setConstantVelocity(10);
		assertEquals(2, movie.getTotalTime(), EPS);
		assertEquals(1.6f, movie.getFrame(1, 256).Zoom, 1e-5); // half way
	}

	@Test
	void startIndexBoundariesZoomClampAndRemoval() {
		hdrcMovie movie = lPath();
		assertEquals(0, movie.getStartIdx(-1));
		assertEquals(0, movie.getStartIdx(1.99));
		assertEquals(1, movie.getStartIdx(2)); // a boundary falls into the later segment
		assertEquals(2, movie.getStartIdx(6));
		assertEquals(-1, new hdrcMovie().getStartIdx(1));

		assertEquals(700f, movie.getFrame(3.5, 1_000_000).Zoom);
		assertEquals(0.125f, movie.getFrame(0.5, 1).Zoom);

		movie.removeFrame(1);
		assertEquals(2, movie.getTotalTime(), EPS);
		assertOffset(5, 10, 0, movie.getFrame(1, 256));
	}

	@Test
	void catmullRomSegmentMovesAtConstantSpeed() {
		hdrcMovie movie = new hdrcMovie();
		int cr = hdrcMovieMakerKeyFrame.MMKF_INTERP_CATMULL_ROM;
		// the end frames repeat as control points, so the first segment's raw spline parameter
		// is not proportional to distance; sampling must still be
		movie.insertFrame(0, key(0, 0, 0, 1, 1, cr));
		movie.insertFrame(1, key(0, 0, 40, 1, 1, cr));
		movie.insertFrame(2, key(0, 0, 80, 1, 0, cr));
		RENDER_PARAMS f = movie.getFrame(0.25, 256);
		assertOffset(0, 0, 10, f);
		assertEquals(1, f.Transform.m11, 1e-9);
		assertEquals(1, f.Transform.m33, 1e-9);
	}
}
