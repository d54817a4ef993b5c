/*
 * Records one segmentation change as a before state and an after state so that it can be undone
 * and redone through the hdrcUndoable interface. A change holds either a single byte map with a
 * multi-TF flag, applied with setSegmentationMap, or a two-dimensional map, applied with
 * setColorizationMap. Which form is used is set by m_b8TF, and the constructor that is called
 * fixes its value. undo and redo mirror each other: each may first reset the granularity through a
 * server segmentation session, then writes the start or finish map into the octree.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIVolumeSegmentation;
import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.utils.undo.hdrcUndoable;

import java.io.IOException;

/**
 * Manages undo/redo functionality for a segmentation map change.
 */

public class hdrcUndoSegmentationChange implements hdrcUndoable {

	private hdrcOctreeContext m_octree;
	private byte m_start[];
	private byte m_finish[];
	/**
	 * Used only when m_b8TF is true; in the other case the one-dimensional m_start and m_finish
	 * hold the two states.
	 */
	private byte m_start8TF[][];
	private byte m_finish8TF[][];
	private boolean m_b8TF;
	/**
	 * A value of -1 makes undo or redo skip the server granularity call for that side.
	 */
	private int m_startGran, m_finishGran;
	private boolean m_startMultiTF = false;
	private boolean m_finishMultiTF = false;
	/**
	 * When null, undo and redo only rewrite the map and never touch the granularity.
	 */
	hdrcServerContext m_server = null;

	public hdrcUndoSegmentationChange(hdrcOctreeContext a_octree, hdrcServerContext a_server, byte a_start[], byte a_finish[], int a_startGranularity, int a_finishGranularity, boolean a_startMultiTF, boolean a_finishMultiTF) {
		m_b8TF = false;
		m_octree = a_octree;
		m_server = a_server;
		m_start = a_start;
		m_finish = a_finish;
		m_startGran = a_startGranularity;
		m_finishGran = a_finishGranularity;
		m_startMultiTF = a_startMultiTF;
		m_finishMultiTF = a_finishMultiTF;
	}

	public hdrcUndoSegmentationChange(hdrcOctreeContext a_octree, hdrcServerContext a_server, byte a_start8TF[][], byte a_finish8TF[][], int a_startGranularity, int a_finishGranularity, boolean a_startMultiTF, boolean a_finishMultiTF) {
		m_b8TF = true;
		m_octree = a_octree;
		m_server = a_server;
		m_start8TF = a_start8TF;
		m_finish8TF = a_finish8TF;
		m_startGran = a_startGranularity;
		m_finishGran = a_finishGranularity;
		m_startMultiTF = a_startMultiTF;
		m_finishMultiTF = a_finishMultiTF;
	}

	// //////////////////////////////////////////////////////////////////

	public byte[] getFinish() {
		return m_finish;
	}

	// //////////////////////////////////////////////////////////////////

	public byte[][] getFinish8TF() {
		return m_finish8TF;
	}

	// //////////////////////////////////////////////////////////////////

	public hdrcOctreeContext getOctree() {
		return m_octree;
	}

	// //////////////////////////////////////////////////////////////////

	public int getFinishGranularity() {
		return m_finishGran;
	}

	// //////////////////////////////////////////////////////////////////

	public boolean getFinishMultiTF() {
		return m_finishMultiTF;
	}

	// //////////////////////////////////////////////////////////////////

	public hdrcUndoSegmentationChange(hdrcOctreeContext a_octree, byte a_start[], byte a_finish[]) {
		m_octree = a_octree;
		m_start = a_start;
		m_finish = a_finish;
	}

	// //////////////////////////////////////////////////////////////////

	public void undo() {
		try {
			if (m_octree != null) {
				// The granularity step has its own IOException handler, so a failure there still
				// lets the map below be restored.
				if (m_server != null && m_startGran != -1) {
					try {
						hdrcIVolumeSegmentation segmentation = m_server.createVolumeSegmentation();
						try {
							segmentation.SetVolumeData(m_octree);
							segmentation.SetGranularity(m_startGran);
						} finally {
							// Released in finally so the segmentation session is freed even when
							// SetVolumeData or SetGranularity throws.
							segmentation.releaseSessionResources();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (m_b8TF) {
					m_octree.setColorizationMap(m_start8TF);
				} else {
					m_octree.setSegmentationMap(m_start, m_startMultiTF);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// //////////////////////////////////////////////////////////////////

	public void redo() {
		// Same steps as undo, using the finish granularity, flag and map.
		try {
			if (m_octree != null) {
				if (m_server != null && m_finishGran != -1) {
					try {
						hdrcIVolumeSegmentation segmentation = m_server.createVolumeSegmentation();
						try {
							segmentation.SetVolumeData(m_octree);
							segmentation.SetGranularity(m_finishGran);
						} finally {
							segmentation.releaseSessionResources();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (m_b8TF) {
					m_octree.setColorizationMap(m_finish8TF);
				} else {
					m_octree.setSegmentationMap(m_finish, m_finishMultiTF);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// //////////////////////////////////////////////////////////////////

	public int getSize() {
		// In the two-dimensional form the size is the sum of every row length in both maps: start
		// rows of 256 and 128 plus finish rows of 256 and 256 give 896.
		if (m_b8TF) {
			int total = 0;
			for (int i = 0; i < m_start8TF.length; i++)
				total += m_start8TF[i].length;
			for (int i = 0; i < m_finish8TF.length; i++)
				total += m_finish8TF[i].length;
			return total;
		} else
			return m_start.length + m_finish.length;
	}

	// //////////////////////////////////////////////////////////////////

	public String getDescriptionString() {
		return "Segmentation Change";
	}

	// //////////////////////////////////////////////////////////////////

}
