/*
 * Checks that hdrcRenderControl, set on a 32^3 volume with a block over voxels 8..24, sized to 160
 * x 160 and asked for a final render, shows its final frame and paints the block white at the
 * centre and black outside it.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.hdrcServerContext;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderControlTest {
	@Test
	void showsTheVolumeInItsFinalFrame(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcRenderControl rc = new hdrcRenderControl();
		assertTrue(rc.init(sc, TestVolumes.block(sc, dir, 32, 8, 24), null));
		assertEquals(32, rc.getVolumeDataContext().getVolumeDataParams().Dimension.x);
		rc.setSize(160, 160);
		rc.updateImageSize(false);
		rc.renderFinal();
		// The final frame is polled for every 10 ms, up to 500 times.
		for (int i = 0; i < 500 && !rc.isFinalShown(); i++)
			Thread.sleep(10);
		assertTrue(rc.isFinalShown());
		assertTrue(rc.getQueue().isConvertedFrameFinal());
		assertEquals(160, rc.getRenderParams().RenderImageSize.cx);

		BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		rc.paintComponent(img.getGraphics());
		assertEquals(0xFFFFFF, img.getRGB(80, 80) & 0xFFFFFF); // the block, value 200 of 200
		assertEquals(0, img.getRGB(30, 30) & 0xFFFFFF); // outside the volume
		rc.releaseSessionResources();
		sc.disconnect();
	}
}
