/*
 * Command-line viewer: it reads a volume path and an optional host and port, picks a loader type
 * from the path, and loads the dataset through a server context before any UI exists. The Swing
 * window is then built on the event thread, with the panel and the transfer function editor linked
 * through setRenderControl. Closing the window releases the panel's session, disconnects the
 * server context and ends the process.
 */
package com.solmelin.example;

import com.solmelin.hdrc.hdrcInteractivePanel;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrc.gui.hdrcTransferFunctionEditor;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The SDK's start: connects to a render server, loads the volume named on the command line and
 * shows it in an hdrcInteractivePanel (drag to turn it) with a transfer function editor below.
 *
 * Usage: hdrcViewer volume [host [port]]. A directory is loaded as DICOM, a .sgy file as SEG-Y,
 * anything else as a .raw cube.
 */
public class hdrcViewer implements hdrcDefines
{
	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: hdrcViewer volume [host [port]]");
			System.exit(2);
		}
		String path = args[0];
		// The host defaults to "localhost" and the port to 8011; a port that is not a number makes
		// Integer.parseInt throw NumberFormatException before any connection is tried.
		final hdrcServerContext sc = new hdrcServerContext(args.length > 1 ? args[1] : "localhost",
				args.length > 2 ? Integer.parseInt(args[2]) : 8011);
		// The directory test comes first, so a directory named x.sgy still loads as DICOM; the
		// ".sgy" suffix test is case-sensitive.
		int type = new File(path).isDirectory() ? LDO_DICOM_DIRECTORY
				: path.endsWith(".sgy") ? LDO_SEGY_DATASET_PATH : LDO_RAW_DATASET_PATH;
		final hdrcVolumeDataContext vdc = sc.loadCustomDataset(type, path);
		// A failed load disconnects the context before exiting with status 1.
		if (vdc == null)
		{
			System.err.println("cannot load " + path);
			sc.disconnect();
			System.exit(1);
		}
		// The UI is built on the event dispatch thread, and an IOException there ends the process.
		SwingUtilities.invokeLater(() -> {
			try
			{
				show(sc, vdc, path);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.exit(1);
			}
		});
	}

	private static void show(final hdrcServerContext sc, hdrcVolumeDataContext vdc, String path) throws IOException
	{
		final hdrcInteractivePanel panel = new hdrcInteractivePanel();
		panel.setPreferredSize(new Dimension(512, 512));
		panel.init(sc, vdc, null);
		panel.setViewMode(VM_VIEW3D);
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Mask = RPM_RENDER_TYPE;
		rp.RenderType = RT_PARALLEL;
		panel.setRenderParams(rp);

		hdrcTransferFunctionEditor editor = new hdrcTransferFunctionEditor();
		// 4096 bins, filled by the volume context and handed to the editor for its background.
		int[] histogram = new int[4096];
		vdc.getHistogram(histogram);
		editor.setHistogram(histogram);
		editor.setRenderControl(panel, true);
		editor.setPreferredSize(new Dimension(512, 200));

		JFrame frame = new JFrame("hdrcViewer - " + path);
		frame.add(panel, BorderLayout.CENTER);
		frame.add(editor, BorderLayout.SOUTH);
		// DISPOSE_ON_CLOSE makes windowClosed fire once the frame is disposed.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e)
			{
				try
				{
					panel.releaseSessionResources();
					sc.disconnect();
				}
				catch (IOException x)
				{
					x.printStackTrace();
				}
				// Reached even when release or disconnect throws, because it follows the catch.
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		// Runs after pack, when the panel has its laid-out size.
		panel.adjustZoomForEntireVolume();
		panel.renderFinal();
	}
}
