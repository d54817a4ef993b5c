/*
 * Provides a Swing editor canvas for transfer functions, drawn over a log-scaled histogram, or, in
 * grayscale mode, for a single min/max window. initValuesFromControl reads the render parameters
 * from an hdrcRenderControl and fills either the point groups or m_rrMin/m_rrMax. Each edit is
 * pushed back through updateControl, and renderFinal follows once a gesture or menu action
 * completes. The mouse, wheel and key handlers share the last mouse position, the active group and
 * the drag state, and they collect selection, create/delete and move changes into logs that become
 * steps in the shared hdrcUndoSystem. solveMetrics has to run before any pixel/unit conversion,
 * because toPixelsX, toHUX and the scroller all read the fields it derives from the component
 * size, the zoom and the window start.
 */
package com.solmelin.hdrc.gui;

import com.solmelin.hdrc.ButtonInfo;
import com.solmelin.hdrc.ClickDetector;
import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.utils.interpolation.hdrcInterpolation;
import com.solmelin.hdrc.utils.undo.hdrcMultiUndoable;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrc.utils.undo.hdrcUndoable;
import com.solmelin.hdrcsrv.COLORED_POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Registers itself as its own mouse, wheel, key and menu listener in the constructor, and receives
 * the color chooser callbacks colorChanged, cancelled and accepted through hdrcColorChooserEvents.
 */
public class hdrcTransferFunctionEditorCanvas
	extends JComponent
	implements hdrcDefines, MouseWheelListener, MouseListener, MouseMotionListener, KeyListener, ActionListener, hdrcColorChooserEvents
{

	private static final long serialVersionUID = -6726372173323478226L;
	/**
	 * Width of the full x range in internal units; at zoom m_zoomAmt one pixel covers m_zoomAmt
	 * units, so the default zoom of 8 shows the whole range in 512 pixels.
	 */
	private static final int UNZOOMED_WIDTH  = 4096;
	/**
	 * Internal y range, mapped onto the component height minus the scroller strip; y 0 is the
	 * bottom of the plot and 4096 its top.
	 */
	private static final int UNZOOMED_HEIGHT = 4096;
	/**
	 * Height in pixels of the scroll strip along the bottom edge; presses inside it start
	 * scrolling instead of editing.
	 */
	private static final int SCROLLER_HEIGHT = 9;
	private static final int GRADIENT_HEIGHT = 8;
	/**
	 * Alpha used for the inactive transfer function, which is drawn translucently behind the
	 * active one when m_bMultiTF is set.
	 */
	public static final int BACK_TRANS = 50;
	private static final Color BG_COL         = new Color(77, 111, 179);
	private static final Color OUTLINE2_COL   = new Color(25, 39, 68);
	private static final Color OUTLINE1_COL   = new Color(25,39,68,255);
	private static final Color BG_INV_COL     = new Color(38, 62, 109);
	private static final Color SCROLLER_COLOR = new Color(204, 204, 204);
	private static final Color SCROLLER_BG    = new Color(86, 86, 86);
	private static final Color LIT_OUTLINE    = new Color(219, 232, 255);
	private static final Color UNLIT_OUTLINE  = new Color(31, 49, 86);
	private static final Color LIT_OUTLINE_BACK    = new Color(219, 232, 255, BACK_TRANS);
	private static final Color UNLIT_OUTLINE_BACK  = new Color(31, 49, 86, BACK_TRANS);
	private static final Color HISTO_FILL         = new Color(80, 92, 118);
	private static final Color HISTO_LINE         = new Color(184, 201, 234);
	private static final Color HISTO_LINE2         = new Color(154, 168, 195);
	private static final Color TEXT_COL         = Color.WHITE;
	private static final Color TEXT_BG_COL         = new Color(38, 62, 109, 200);

	private static final int DRAG_MODE_MIN  = 1;
	private static final int DRAG_MODE_MAX  = 2;
	/**
	 * Equals 3, so both the DRAG_MODE_MIN and DRAG_MODE_MAX bit tests succeed and a drag moves the
	 * whole window.
	 */
	private static final int DRAG_MODE_BOTH = DRAG_MODE_MIN | DRAG_MODE_MAX;
	/**
	 * Pixel size of the red grayscale handles; half of it, scaled by zoom, is also the grab
	 * distance, so at zoom 8 a press within 80 units of m_rrMin grabs the min handle.
	 */
	private static final int MPR_BOX_WIDTH = 20;
	private static final int LEFT_MOUSE  = 1;
	/**
	 * Stored in m_dragButton while a drag is in progress; 0 means no drag.
	 */
	private static final int RIGHT_MOUSE = 3;

	private hdrcUndoSystem m_undo = new hdrcUndoSystem();

	private int m_pointSize         = 13;
	private int m_pointSizeInactive = 9;
	/**
	 * 0 makes m_y, m_color and m_lighting the edited front values; any other value makes the "2"
	 * fields the front.
	 */
	private int m_activeTF = 0;
	private int m_activeAltTF = 0; //used when m_numTFs >= 8
	/**
	 * Set by setRenderControl; every update and renderFinal goes through it.
	 */
	private hdrcRenderControl m_control;
	private Vector<tfeGroup> m_groups = new Vector<tfeGroup>();
	private JColorChooser m_colorChooser              = null;

	/**
	 * Group that receives edits; chosen from the mouse x by updateActiveGroup and findGroup, and
	 * may be null when no group covers the cursor.
	 */
	private tfeGroup m_pActiveGroup;
	/**
	 * Grayscale drag bits chosen in mousePressed; 0 after release, which mouseReleased also uses
	 * to decide whether to record a window-level undo.
	 */
	private int m_dragMode;
	/**
	 * Grayscale window bounds in render units divided by 16, the same x scale that points use.
	 */
	private int m_rrMin, m_rrMax;
	/**
	 * Window bounds captured at the press, so the release can record the total change as one undo
	 * step.
	 */
	private int m_rrMinStart, m_rrMaxStart;

	private boolean m_bScrolling = false;
	private int m_dragButton = 0;
	/**
	 * Set by any drag event, so a press and release without motion is handled as a click and
	 * records no move or window undo.
	 */
	private boolean m_bDragged = false;
	/**
	 * Point under the cursor at the start of a left press.
	 */
	private tfePoint m_activeHighlight = null;
	/**
	 * Source point of a right-button drag; its color is copied or a new point is created where it
	 * is dropped.
	 */
	private tfePoint m_dragPoint       = null;
	/**
	 * Copies of the points about to move, in the order of getSelectedOrAll; extractUndoMove pairs
	 * them with the live points by index.
	 */
	private Vector<tfePoint> m_cachedPoints = new Vector<tfePoint>();
	/**
	 * Select/deselect steps gathered by tfeGroup.setSelected and deselectAll, committed as one
	 * undo step by applySelectionLog.
	 */
	private Vector<hdrcUndoable> m_selectionLog = new Vector<hdrcUndoable>();
	/**
	 * Create/delete steps gathered by addPoint and deleteSelected, committed as one undo step by
	 * applyDeleteLog.
	 */
	private Vector<hdrcUndoable> m_deleteLog = new Vector<hdrcUndoable>();
	private int m_lastMouseX, m_lastMouseY;
	/**
	 * Pixel x of the press; moveSelectedPoints uses it as the anchor for spread moves.
	 */
	private int m_startDragMouseX;
	private ClickDetector m_leftDetector  = new ClickDetector();
	private ClickDetector m_rightDetector = new ClickDetector();
	protected boolean m_bLockX = false, m_bLockY = false;
	/**
	 * Axis locks set by a Shift drag from the dominant direction of its first step and cleared on
	 * release; the non-fake locks are copied by initFrom.
	 */
	protected boolean m_bFakeLockX = false, m_bFakeLockY = false;
	private boolean m_bGrayscale;

	/**
	 * Entry q holds the histogram sampled every 2^q bins (widths 4096 down to 128), matching zoom
	 * 2^q through getHistIndex.
	 */
	private BufferedImage[] m_histogramImages = new BufferedImage[6]; //zoomed in various degrees

	/**
	 * Internal x at the left edge of the view; solveMetrics keeps it between -1024 and 5120 minus
	 * the view width in units.
	 */
	private int m_windowStart = 0;
	/**
	 * Internal units per pixel; always a power of two from 1 to 32, as zoomIn and zoomOut halve or
	 * double it.
	 */
	private int m_zoomAmt     = 8;
	/**
	 * Up to three status lines; null entries are skipped by drawStatusText.
	 */
	private String []  m_status = new String[3];
	private int m_width;
	private int m_height;
	protected Font m_font      = new Font("Dialog", Font.PLAIN, 10); 

	/**
	 * The fields from here to m_zeroHUPixels are derived by solveMetrics and are stale until it
	 * runs after a resize, zoom or scroll.
	 */
	private int m_windowStartPixels;
	private int m_validWidth;
	private int m_windowIconWidth;
	private int m_windowIconLocation;
	private int m_startX;
	/**
	 * Pixel x at which internal x 0 is drawn; toPixelsX and toHUX convert relative to it.
	 */
	private int m_zeroHUPixels;

	private ImageIcon m_scrollLeft  = null;
	private ImageIcon m_scrollRight = null;

	private tfePoint m_highlightedPoint;
	private hdrcTransferFunctionEditor m_parent;

	//the user can set up two transfer functions at once
	//and toggle between the two
	private boolean m_bMultiTF = false;
	private int m_numTFs       = 2; //default number of transfer functions

	tfePoint m_popupPoint = null;
	/**
	 * Pixel x where the popup menu was opened; the menu actions find their group from it.
	 */
	private int m_menuX;
	JPopupMenu m_menu = new JPopupMenu();
	JMenuItem m_itmToggleRange = new JMenuItem("Toggle Range");
	JMenuItem m_itmCopyTF2 = new JMenuItem("Copy to other TF");
	JMenuItem m_itmSetOpacity = new JMenuItem("Zero Opacity");
	JMenuItem m_itmSetColor   = new JMenuItem("Set Color");
	JMenuItem m_itmDelete   = new JMenuItem("Delete");

	//===========================================================================
	protected hdrcTransferFunctionEditorCanvas(hdrcTransferFunctionEditor parent) 
	{
		// The parent editor is told about selection changes through selectionChanged.
		m_parent = parent;

		m_menu.add(m_itmSetColor);
		m_menu.addSeparator();
		m_menu.add(m_itmToggleRange);
		m_menu.add(m_itmCopyTF2);
		m_menu.addSeparator();
		m_menu.add(m_itmSetOpacity);
		m_menu.addSeparator();
		m_menu.add(m_itmDelete);

		// Every menu item is handled by actionPerformed, which tells them apart by event source.
		m_itmToggleRange.addActionListener(this);
		m_itmCopyTF2.addActionListener(this);
		m_itmSetOpacity.addActionListener(this);
		m_itmSetColor.addActionListener(this);
		m_itmDelete.addActionListener(this);

		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		addKeyListener(this);

		addComponentListener(new ComponentAdapter() 
		{
			public void componentResized(ComponentEvent e) 
			{
				// Sizes drive every conversion, so the metrics are recomputed whenever the
				// component is resized.
				solveMetrics();
			}
		}
		);		   
	}

	//===========================================================================
	public void actionPerformed(ActionEvent e)  
	{
		// Enables or disables the group under the position where the menu was opened; toggleGroup
		// already pushes and renders.
		if (e.getSource() == m_itmToggleRange) {   		
			tfeGroup p = findGroup(m_menuX);
			if (p != null) {
				toggleGroup(p);
			}
			repaint();
		}    
		else if (e.getSource() == m_itmCopyTF2) {
			tfeGroup p = findGroup(m_menuX);
			if (p != null) {
				// Copies the front transfer function's values of the selected (or all) points into
				// the other one: with m_activeTF 0 the first set is copied into the "2" fields,
				// otherwise the reverse; Color is immutable, so sharing the reference is enough.
				Vector<tfePoint> points = p.getSelectedOrAll();
				Iterator<tfePoint> iter = points.iterator();
				while (iter.hasNext()) {
					tfePoint point = iter.next();
					if (m_activeTF == 0) {
						point.m_color2 = point.m_color;
						point.m_lighting2 = point.m_lighting;
						point.m_y2 = point.m_y;
					}
					else {
						point.m_color = point.m_color2;
						point.m_lighting = point.m_lighting2;
						point.m_y = point.m_y2;
					}
				}
				// Sends the copied values to the control and then asks it for a final render.
				updateControl();
				try {
					m_control.renderFinal();
				} catch (IOException e1) {
				}
				repaint();
			}
		}
		else if (e.getSource() == m_itmSetColor) {  	
			// Opens the chooser with the first of the selected, hovered or all points as its start
			// color; this needs a non-null active group with at least one point, and colorChanged,
			// cancelled or accepted handle the results.
			m_colorChooser = hdrcColorChooserPanel.createChooseColorPanel(this, "Choose color for point", getFrontColor(m_pActiveGroup.getSelectedHoverOrAll(m_lastMouseX, m_lastMouseY).get(0)), this);
		}
		else if (e.getSource() == m_itmSetOpacity) {   
			// Sets the front opacity of the selected, hovered or all points to 0, recording for
			// each point the negative of its old y in the slot of the active transfer function,
			// e.g. y 2000 gives a delta of -2000.
			Iterator<tfePoint> iter = m_pActiveGroup.getSelectedHoverOrAll(m_lastMouseX, m_lastMouseY).iterator();
			Vector<hdrcUndoable> undoables = new Vector<hdrcUndoable>();
			while (iter.hasNext()) {
				tfePoint point = iter.next();
				hdrcTFEUndoMoveSingle p;
				if (m_activeTF == 0) {	
					p = new hdrcTFEUndoMoveSingle(this, m_groups.indexOf(m_pActiveGroup), m_pActiveGroup.m_points.indexOf(point), 0, -point.m_y, 0);
					point.m_y      = 0;
				}
				else {				
					p = new hdrcTFEUndoMoveSingle(this, m_groups.indexOf(m_pActiveGroup), m_pActiveGroup.m_points.indexOf(point), 0, 0, -point.m_y2);
					point.m_y2      = 0;
				}
				undoables.add(p);  			
			} 
			hdrcMultiUndoable undo = new hdrcMultiUndoable(undoables, "Set Color(s)");
			// All points of one menu action go onto the undo stack as a single step.
			m_undo.addUndoable(undo);
			updateControl();
			try {
				m_control.renderFinal();
			} catch (IOException e1) {
			}
			repaint();
		}
		else if (e.getSource() == m_itmDelete) { 
			// Deletes the selected points, or every point when none is selected, and commits the
			// delete log inside deleteSelected.
			if (m_pActiveGroup != null) {
				m_pActiveGroup.deleteSelected();
				repaint();
				updateControl();
				try {
					m_control.renderFinal();
				} catch (IOException e1) {
				}
			}
		}
	}

	//===========================================================================
	public void setScrollIcons(String iconPathLeft, String iconPathRight)
	{
		// ImageIcon loads from a file path; paint draws the arrows only when both icons are set.
		m_scrollLeft  = new ImageIcon(iconPathLeft);
		m_scrollRight = new ImageIcon(iconPathRight);
	}

	/**
	 * Positive numbers get a leading space so they line up with negative ones: 12.5 prints as "
	 * 12.50", -1 as "-1.00".
	 */
	static DecimalFormat df = new DecimalFormat(" 0.00;-0.00");
	/**
	 * 4096 divided by 12: twelve powers of two of external opacity span the internal y range, so
	 * external 4095 sits just under 4096 internally.
	 */
	private static final double TWELVE_TO_4096 = 341.3333333;

	protected String getOpacityAsPercentage(int val) //val is in range 0-4095
	{
		// Maps 0-4095 to 0-100; for example 2048 / 40.95 = 50.01, shown as " 50.01%".
		double opacity = val / 40.95; //0-100
		return df.format(opacity) + "%";
	}

	//===========================================================================
	protected void updateStatus() 
	{
		// In grayscale mode only the window is shown, with 1024 subtracted so internal 0 reads as
		// -1024.
		if (m_bGrayscale) {
			m_status[0] = " Min: " + (m_rrMin - 1024) + " Max: " + (m_rrMax - 1024);
			m_status[1] = null;
			m_status[2] = null; 			
		}
		else {
			m_status[2] = null;             
			if (m_pActiveGroup != null) {
				Vector<tfePoint> points;
				// During a left drag the status follows what is being moved (selected, hovered or
				// all); otherwise only selected or hovered points count, and with none the cursor
				// location is shown.
				if (m_dragButton == LEFT_MOUSE) {
					points = m_pActiveGroup.getSelectedHoverOrAll(m_lastMouseX, m_lastMouseY);
				}
				else {
					points = m_pActiveGroup.getSelectedOrHover(m_lastMouseX, m_lastMouseY);
				}

				if (points.size() > 0) {
					if (points.size() == 1) {
						tfePoint point = points.get(0);
						// A point at internal x 1524 reads "Pt HU: 500", with its front opacity as
						// a percentage.
						m_status[0] = "Pt HU: "  + ((int)point.m_x - 1024) + " O: " + getOpacityAsPercentage(toExternalY(getFrontY(point)));
						m_status[1] = null;
					}
					else {
						// For several points only the leftmost and rightmost are reported,
						// scanning by m_x.
						tfePoint minPoint = null;
						tfePoint maxPoint = null;
						for (int q=0; q<points.size(); q++) {
							tfePoint point = points.get(q);
							if (minPoint == null || point.m_x < minPoint.m_x) {
								minPoint = point;
							}
							if (maxPoint == null || point.m_x > maxPoint.m_x) {
								maxPoint = point;
							}
						}
						m_status[0] = "Min HU: "  + ((int)minPoint.m_x - 1024) + " O: " + getOpacityAsPercentage(toExternalY(getFrontY(minPoint)));
						m_status[1] = "Max HU: "  + ((int)maxPoint.m_x - 1024) + " O: " + getOpacityAsPercentage(toExternalY(getFrontY(maxPoint)));                        
					}
				}
				else {
					// The cursor location is converted from pixels back into internal x and y.
					m_status[0] = "Loc HU: "  + (toHUX(m_lastMouseX) - 1024) + " O: " + getOpacityAsPercentage(toExternalY(toHUY(m_lastMouseY)));
					m_status[1] = null;
				}
			}
			else {
				m_status[0] = "Loc HU: "  + (toHUX(m_lastMouseX) - 1024) + " O: " + getOpacityAsPercentage(toExternalY(toHUY(m_lastMouseY)));
				m_status[1] = null;
			}
		}
	}

	//===========================================================================
	protected void initFrom(hdrcTransferFunctionEditorCanvas parent) 
	{
		// Copies the view settings of another canvas; the histogram array is shared by reference,
		// so both canvases see later setHistogram calls.
		m_zoomAmt = parent.m_zoomAmt;
		m_windowStart = parent.m_windowStart;
		m_bLockX = parent.m_bLockX;
		m_bLockY = parent.m_bLockY;
		m_histogramImages = parent.m_histogramImages;
		m_pointSize = parent.m_pointSize;
	}

	//===========================================================================
	private int toPixelsX(double val)
	{
		// The value is truncated to int before dividing; with zoom 8 and m_zeroHUPixels 100,
		// internal x 800 maps to pixel 200.
		return m_zeroHUPixels + ((int)val / m_zoomAmt);
	}

	//===========================================================================
	protected void adjustRanges(int adjustMin, int adjustMax) 
	{
		// The undo steps hold render param units (x16), as mouseReleased records them.
		m_rrMin += adjustMin / 16;
		m_rrMax += adjustMax / 16;
	}

	//===========================================================================
	private int toPixelsY(double y) 
	{
		// Flips y so internal 0 lands on the top of the scroller strip and 4096 on pixel 0; with
		// height 209 (plot 200), y 2048 maps to 100.
		return m_height - (SCROLLER_HEIGHT) - (int)y * (m_height - SCROLLER_HEIGHT) / UNZOOMED_HEIGHT;
	}

	//===========================================================================
	private int toHUX(int val)
	{
		// Inverse of toPixelsX: with zoom 8 and m_zeroHUPixels 100, pixel 200 gives 800.
		return (val - m_zeroHUPixels) * m_zoomAmt;
	}

	//===========================================================================
	private int toHUY(int val)
	{
		// Inverse of toPixelsY: with height 209, pixel 100 gives (209 - 100 - 9) * 4096 / 200 =
		// 2048; a pixel below the plot gives a negative value.
		double invFrontY = m_height - val - (SCROLLER_HEIGHT);
		return (int)invFrontY * (UNZOOMED_HEIGHT) / (m_height - SCROLLER_HEIGHT);
	}

	//===========================================================================
	public void setSelectedLighting(boolean bEnable)
	{
		// With no active group there is nothing to change.
		if (m_pActiveGroup == null) {
			return;
		}
		Vector<tfePoint> pPoints = m_pActiveGroup.m_selected;
		if (pPoints.size() == 0) {
			pPoints = m_pActiveGroup.m_points;
		}

		Iterator<tfePoint> iter = pPoints.iterator();
		while (iter.hasNext()) {
			tfePoint point = iter.next();
			if (m_activeTF == 0) {
				// Lighting 0 means lit (getFrontLit draws it with LIT_OUTLINE), so enabling stores
				// 0 in the slot of the active transfer function.
				point.m_lighting = bEnable ? 0 : 1;
			}
			else {
				point.m_lighting2 = bEnable ? 0 : 1;
			}
		}  	
		repaint();        
		// Pushes the change live; no final render or undo step is issued here.
		updateControl();
	}

	//===========================================================================
	private static double log2(double dVal)
	{
		// Natural log ratio gives log base 2.
		return Math.log(dVal) / Math.log(2);
	}

	//===========================================================================
	public static double toInternalY(int y)
	{
		if (y == 1) //log2(1) would be 0, keep it above the bottom
		{
			return 100.0;
		}
		// External 0 skips the logarithm and becomes 0.1; external 2 gives 341.43 and 4095 about
		// 4095.9.
		double internalY = y;
		if (internalY != 0.0) 
		{
			internalY = log2(internalY);
		}
		return (internalY * TWELVE_TO_4096 + .1); //offset by .1 so that we don't hit the bottom of the grid
	}

	//===========================================================================
	public static int toExternalY(double y) 
	{
		// Everything under 1 maps to 0, so the 0.1 stored for external 0 returns as 0; the result
		// is 2^(y / 341.33) truncated, e.g. 100 gives 1 and 341.43 gives 2.
		if (y < 1.0)
			return 0;
		return (int)Math.pow(2, y / TWELVE_TO_4096);
	}

	//===========================================================================
	private void solveMetrics() 
	{
		// Reads the current size each time, since paint also calls this before drawing.
		m_width  = getWidth();
		m_height = getHeight();
		// Pixel width of the whole 0-4095 range at the current zoom, e.g. 512 at zoom 8.
		m_validWidth = UNZOOMED_WIDTH / m_zoomAmt;
		// The upper bound is applied first and the lower one last, so if the view is wider than
		// the 6144-unit scroll range the start stays at -1024; for width 600 at zoom 8 the upper
		// bound is 5120 - 4800 = 320.
		m_windowStart = Math.min(UNZOOMED_WIDTH * 5 / 4 - m_width * m_zoomAmt, m_windowStart);
		m_windowStart = Math.max(-UNZOOMED_WIDTH / 4, m_windowStart);

		m_windowStartPixels = m_windowStart / m_zoomAmt;
		// The scroll range adds 1024 units of margin on each side of the 4096, i.e. 2048 extra
		// units in pixels.
		int extra = (int)(UNZOOMED_WIDTH * .5) / m_zoomAmt;
		// Thumb width in proportion to the scroll range: width 600, valid 512 and extra 256 give
		// 600 * 600 / 768 = 468 pixels.
		m_windowIconWidth    = m_width * m_width / (m_validWidth + extra);
		// The width / 6 term places start -1024 at the left of the strip, because 1024 is one
		// sixth of the 6144-unit scroll range.
		m_windowIconLocation = m_width / 6 + m_windowStart / m_zoomAmt * m_width / (m_validWidth + extra);

		m_startX    = 0;
		if (m_validWidth < m_width) 
		{
			// When zoomed out far enough, the range is centered: width 600 and valid 512 give a
			// 44-pixel offset.
			m_startX = (m_width - m_validWidth) >> 1;
		}
		m_zeroHUPixels = m_startX - m_windowStartPixels;
	}

	//===========================================================================
	protected void setRenderControl(hdrcRenderControl control, boolean bMultiTF, int numTFS) throws IOException {
		// Must be called before any handler that reaches m_control; it throws IOException for
		// unsupported render types.
		m_control = control;
		m_bMultiTF = bMultiTF;
		m_numTFs = numTFS;

		if (!m_bMultiTF) {
			// With a single transfer function only the first set of fields is edited.
			m_activeTF = 0;
		}

		initValuesFromControl();
		solveMetrics();
		updateStatus();
	}

	//===========================================================================
	protected void setHistogram(int [] p) 
	{
		// p needs at least 4096 bins; the largest count sets the log scale for all six images.
		int max = 0;
		for (int q=0; q<UNZOOMED_WIDTH; q++) 
		{
			max = Math.max(p[q], max);
		}
		int count = 1;
		for (int q=0; q<6; q++) {
			if (m_histogramImages[q] == null) {
				// Images are created on the first call and redrawn in place later; image q is 4096
				// >> q pixels wide and 100 high.
				m_histogramImages[q] = new java.awt.image.BufferedImage(UNZOOMED_WIDTH / count, 100, BufferedImage.TYPE_INT_RGB);
			}       
			Graphics g = m_histogramImages[q].getGraphics();
			g.setColor(BG_COL);
			g.fillRect(0, 0, UNZOOMED_WIDTH, 100);
			g.setColor(HISTO_FILL);
			int pixelX = 0;
			for (int a=0; a<UNZOOMED_WIDTH; a+=count, pixelX++) 
			{
				// Bars are log-scaled so max fills 100 rows and sqrt(max) fills 50; a count of 1
				// gives 0, and a count of 0 gives a negative height, for which fillRect draws
				// nothing.
				int barHeight = (int)(Math.log(p[a]) * 100.0 / Math.log(max));
				g.fillRect(pixelX, 100 - barHeight, 1, barHeight);
			}
			//outline
			pixelX = 1;
			for (int a=count; a<UNZOOMED_WIDTH; a+=count, pixelX++) 
			{
				// Outline heights are clamped at 0 so empty bins lie on the baseline; the second,
				// darker line one row lower thickens the outline.
				int prevHeight = (int)(Math.log(p[a - count]) * 100.0 / Math.log(max));
				int curHeight = (int)(Math.log(p[a]) * 100.0 / Math.log(max));
				if (prevHeight < 0) {
					prevHeight = 0;
				}
				if (curHeight < 0) {
					curHeight = 0;
				}
				g.setColor(HISTO_LINE);
				g.drawLine(pixelX - 1, 100 - prevHeight, pixelX, 100 - curHeight);
				g.setColor(HISTO_LINE2);
				g.drawLine(pixelX - 1, 100 - prevHeight + 1, pixelX, 100 - curHeight + 1);
			}
			// Each image samples every second bin of the previous one, halving its width.
			count*=2;
		}
	}

	//===========================================================================
    protected void updateControl() 
    {   	
        RENDER_PARAMS rp = new RENDER_PARAMS();     
        // With FlagsMask 0, only the fields selected by Mask are meant to change.
        rp.FlagsMask = 0;
        if (m_bGrayscale)
        {
            rp.Mask = RPM_RENDER_RANGE_MIN_MAX;
            // Multiplies back by 16, restoring the render units that setMinMaxMode divided out.
            rp.RenderRangeMin = m_rrMin * 16;
            rp.RenderRangeMax = m_rrMax * 16;        			
        }
        else
        {
            rp.Mask = RPM_RENDER_RANGES;         	
            // Builds one range per RenderRanges slot and reads m_groups by that index, so m_groups
            // must hold at least that many groups; setTFMode creates exactly one per slot.
            for (int q=0; q<rp.RenderRanges.length; q++) 
            {
                tfeGroup group = m_groups.get(q);
                rp.RenderRanges[q] = group.getRenderRanges();
            }
        }
         
        try 
        {
        	if (m_bGrayscale) {
        		m_control.setRenderParams(rp);
        	}
        	else {
        		// With eight or more transfer functions the ranges go to the slot m_activeAltTF
        		// through setTransferFunction instead of the render parameters.
        		if (m_numTFs >= 8) 
        		{
        			m_control.setTransferFunction(m_activeAltTF, rp.RenderRanges);
        		}
        		else 
        		{
        			m_control.setRenderParams(rp);
        		}
        	}
        }
        catch (IOException e) 
        {         	
        }
    } 

	//===========================================================================
	public void update(Graphics g) 
	{
		// Calls paint without the default background clearing, since paint fills the whole area
		// itself.
		paint(g);
	}

	//===========================================================================
	public void fillGradientRect(Graphics g, int x, int y, int width, int height, Color start, Color end) 
	{
		try {
			// Horizontal gradient from start at x to end at x + width; the previous paint is
			// restored so later fills use plain colors.
			GradientPaint gp = new GradientPaint(x, y, start, x + width, y, end);
			Graphics2D g2D = (Graphics2D)g;
			Paint cachePaint = g2D.getPaint();
			g2D.setPaint(gp);

			g.fillRect(x, y, width, height);
			g2D.setPaint(cachePaint);
		}
		catch (Exception exc)
		{
		}
	}

	//===========================================================================
	protected Color getFrontLit(tfePoint point) 
	{
		// Lighting 0 draws the bright outline, anything else the dark one, using the front
		// transfer function's flag.
		if (m_activeTF == 0) {
			return point.m_lighting == 0 ? LIT_OUTLINE : UNLIT_OUTLINE;
		}
		return point.m_lighting2 == 0 ? LIT_OUTLINE : UNLIT_OUTLINE;
	}

	//===========================================================================
	protected Color getBackLit(tfePoint point) 
	{
		// Reads the other transfer function's flag and returns the translucent outlines used for
		// back points.
		if (m_activeTF == 0) {
			return point.m_lighting2 == 0 ? LIT_OUTLINE_BACK : UNLIT_OUTLINE_BACK;
		}
		return point.m_lighting == 0 ? LIT_OUTLINE_BACK : UNLIT_OUTLINE_BACK;
	}

	protected double getFrontY(tfePoint point) {
		if (m_activeTF == 0) {
			return point.m_y;
		}
		return point.m_y2;
	}

	protected double getBackY(tfePoint point) {
		if (m_activeTF == 0) {
			return point.m_y2;
		}
		return point.m_y;
	}

	protected Color getFrontColor(tfePoint point) {
		if (m_activeTF == 0) {
			return point.m_color;
		}
		else {
			return point.m_color2;
		}
	}

	protected Color getBackColor(tfePoint point) {
		if (m_activeTF == 0) {
			// The back color gets BACK_TRANS alpha so it shows behind the front point.
			return new Color(point.m_color2.getRed(), point.m_color2.getGreen(), point.m_color2.getBlue(), BACK_TRANS);
		}
		else {
			return new Color(point.m_color.getRed(), point.m_color.getGreen(), point.m_color.getBlue(), BACK_TRANS);
		}
	}

	public void setActiveTF(int activeTF) 
	{ 
		// With eight or more transfer functions the fields of slot 0 always hold the edited set:
		// the index goes to m_activeAltTF and the groups are reloaded from the control's cached
		// copy for that index.
		if (m_numTFs >= 8) {
			m_activeTF = 0;
			m_activeAltTF = activeTF;
			try {
				initValuesFromControl(); //set up rendering arrays
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			m_activeTF = activeTF;
		}
		// Notifies the parent of the lit state of the new front values and syncs an open color
		// chooser.
		selectionChanged();
		repaint();
	}

	//===========================================================================
	public void paint(Graphics g) 
	{
		// Metrics are recomputed on every paint so a resize, zoom or scroll is always reflected.
		solveMetrics();

		//draw the background
		g.setColor(BG_COL);        
		// Width of the valid range plus a quarter-range margin, seen from the current scroll
		// offset, capped at the component width; e.g. 512 - 0 + 128 = 640 becomes 600.
		int startXAdj = Math.min(m_validWidth - m_windowStartPixels + (m_validWidth / 4), m_width);
		g.fillRect(m_startX, 0, startXAdj, m_height);

		//if we're zoomed out, draw a bit of the background a different color to show its the end
		if (m_validWidth < m_width) 
		{
			// When zoomed out, the area outside the valid range gets a darker shade on both sides.
			g.setColor(BG_INV_COL);
			g.fillRect(0, 0, m_startX, m_height);
			g.fillRect(m_startX + startXAdj, 0, m_width - (m_startX + startXAdj), m_height);
		}

		//adjust zoom based on current zoom amount
		int histIndex = getHistIndex();

		//draw the histogram image
		if (m_histogramImages[histIndex] != null) 
		{
			// The image is stretched to the valid width and the plot height, starting at the pixel
			// of internal x 0.
			g.drawImage(m_histogramImages[histIndex], toPixelsX(0), 0, m_validWidth, m_height - SCROLLER_HEIGHT, null);
		}

		//draw the bottom grey bar (scrollbar)
		g.setColor(SCROLLER_BG);
		g.fillRect(0, m_height - SCROLLER_HEIGHT, m_width, SCROLLER_HEIGHT);

		//if the scroller is active, draw an icon
		if (m_validWidth > m_width) 
		{
			g.setColor(SCROLLER_COLOR);
			g.fillRect(m_windowIconLocation, m_height - SCROLLER_HEIGHT, m_windowIconWidth + 1, SCROLLER_HEIGHT);
			if (m_scrollLeft != null && m_scrollRight != null) 
			{
				g.drawImage(m_scrollLeft.getImage(), m_windowIconLocation, m_height - SCROLLER_HEIGHT, this);
				g.drawImage(m_scrollRight.getImage(), m_windowIconLocation + m_windowIconWidth - m_scrollRight.getIconWidth(), m_height - SCROLLER_HEIGHT, this);
			}
		}

		//clip to the histogram region (in case it was resized)
		g.setClip(0, 0, m_width, m_height - SCROLLER_HEIGHT);

		if (m_bGrayscale) 
		{
			int space = 10;
			// The window bounds share the x units of the points, so the same conversion places
			// them.
			int xMin = toPixelsX(m_rrMin);
			int xMax = toPixelsX(m_rrMax);

			//draw black lines
			g.setColor(Color.black);
			// Draws the ramp: flat at the bottom left of min, rising from min to max, flat at the
			// top right of max.
			g.drawLine(0, m_height - SCROLLER_HEIGHT - space, xMin, m_height - SCROLLER_HEIGHT - space);
			g.drawLine(xMin, m_height - SCROLLER_HEIGHT - space, xMax, space);
			g.drawLine(xMax, space, m_width, space);

			//draw the end handles (red)
			g.setColor(Color.red);
			// Handles are offset by 10, half of MPR_BOX_WIDTH, so they are centered on the bounds,
			// min at the bottom and max at the top.
			g.fillRect(xMin - space, m_height - SCROLLER_HEIGHT - MPR_BOX_WIDTH, MPR_BOX_WIDTH, MPR_BOX_WIDTH);
			g.fillRect(xMax - space, 0, MPR_BOX_WIDTH, MPR_BOX_WIDTH);

			//draw a black rectangle (left)
			g.setColor(Color.black);
			// A black, gradient and white strip at the top previews the mapping of values through
			// the window.
			g.fillRect(0, 0, xMin, GRADIENT_HEIGHT);
			//draw a gradient rectangle (middle)
			fillGradientRect(g, xMin, 0, xMax - xMin, GRADIENT_HEIGHT, Color.black, Color.white);                
			//draw a white rectangle (right)
			g.setColor(Color.white);
			g.fillRect(xMax, 0, m_width - xMax, GRADIENT_HEIGHT);
		}
		else 
		{
			int groupnum = 0;
			Iterator<tfeGroup> iter = m_groups.iterator();
			while (iter.hasNext()) 
			{
				tfeGroup group = iter.next();

				// Before each group is painted, m_highlightedPoint is set to that group's point
				// under the mouse unless a left drag is in progress, because tfePoint.paint reads
				// it to choose the larger size.
				if (groupnum == 0 && m_dragButton != LEFT_MOUSE) 
				{
					if (m_dragButton == LEFT_MOUSE) 
					{
						m_highlightedPoint = m_activeHighlight;
					}
					else 
					{
						m_highlightedPoint = group.findPoint(m_lastMouseX, m_lastMouseY);
					}
				}
				else 
				{
					m_highlightedPoint = null;
				}
				group.paint(g, m_zeroHUPixels);

			}
			// During a right drag the dragged point is drawn again at the cursor to show where it
			// will be dropped.
			if (m_dragButton == RIGHT_MOUSE && m_dragPoint != null) 
			{
				m_dragPoint.paint(g, m_lastMouseX, m_lastMouseY, getFrontColor(m_dragPoint), getFrontLit(m_dragPoint));
			}
		}

		// The clip is widened again so the border covers the full component.
		g.setClip(0, 0, m_width, m_height);
		g.setColor(OUTLINE1_COL);
		g.drawLine(0, 0, m_width - 1, 0);
		g.drawLine(0, 0, 0, m_height - 1);
		g.setColor(OUTLINE2_COL);
		g.drawLine(0, m_height - 1, m_width - 1, m_height - 1);
		g.drawLine(m_width - 1, 0, m_width - 1, m_height - 1);

		// The status text is drawn last so it stays on top of the curves.
		drawStatusText(g);
	}

	//===========================================================================
	protected void drawStatusText(Graphics g) 
	{
		// Each non-null line takes a 12-pixel row, drawn over a translucent box sized to the text.
		for (int q=0; q<m_status.length; q++) 
		{
			if (m_status[q] != null) 
			{
				Rectangle2D bounds = m_font.getStringBounds(m_status[q], ((Graphics2D)g).getFontRenderContext());

				g.setColor(TEXT_BG_COL);
				g.fillRect(0, q*12, (int)bounds.getWidth() + 2, (int)bounds.getHeight() + 2);
				g.setColor(TEXT_COL);

				g.setFont(m_font);
				g.drawString(m_status[q], 1, (q+1)*12 - 1);            
			}

		}
	}

	//===========================================================================
	private void setMinMaxMode(RENDER_PARAMS rp) 
	{
		// Switches the canvas to the min/max window editor.
		m_bGrayscale = true;
		m_rrMin = rp.RenderRangeMin / 16; //includes all fixed point bits
		m_rrMax = rp.RenderRangeMax / 16; //includes all fixed point bits
	}

	//===========================================================================
	private void setTFMode(RENDER_PARAMS rp) 
	{
		m_bGrayscale = false;

		// With eight or more transfer functions the points come from the control's cached copy for
		// m_activeAltTF instead of the render parameters.
		RENDER_RANGE_PARAMS[] rrp = rp.RenderRanges;
		if (m_numTFs >= 8) {
			rrp = m_control.getTransferFunctionCached(m_activeAltTF);
		}
		Vector<tfeGroup> newGroups = new Vector<tfeGroup>();

		// One group per RenderRanges slot, so m_groups indexes line up with the slots
		// updateControl fills.
		for (int q=0; q<rp.RenderRanges.length; q++) 
		{
			tfeGroup group = new tfeGroup();
			group.load(rrp[q]);
			if (q < m_groups.size()) 
			{
				// The selection is carried over by point index from the old group in the same
				// slot, so it survives a reload as long as the points keep their order.
				group.getSelectionFrom(m_groups.get(q));
			}
			newGroups.add(group);
		}   	
		// The active group is re-pointed to the new group in the same slot, since undo steps and
		// handlers refer to groups by their index in m_groups.
		if (m_pActiveGroup != null) {
			int index = m_groups.indexOf(m_pActiveGroup);
			if (newGroups.size() > index) {
				m_pActiveGroup = newGroups.elementAt(index);
			}
			else {
				if (newGroups.size() > 0) {
					m_pActiveGroup = newGroups.elementAt(0);
				}
				else {
					m_pActiveGroup = null;
				}
			}
		}
		m_groups = newGroups;
	}

	private void initValuesFromControl() throws IOException 
	{
		// Uses the control's cached parameters; the render type decides between the point editor
		// and the min/max window.
		RENDER_PARAMS rp = m_control.getRenderParamsCached();

		switch (rp.RenderType)
		{
		case RT_PARALLEL:
		case RT_PERSPECTIVE:
			setTFMode(rp);
			break;

		case RT_THICK_MIP:
		case RT_THICK_FADED_MIP:
		case RT_THICK_MINIP:
		case RT_THICK_MIP_PERSPECTIVE:
		case RT_THICK_MINIP_PERSPECTIVE:
			// Thick projection modes edit a transfer function only when the flag is set in both
			// Flags and FlagsMask.
			if ((rp.Flags & rp.FlagsMask & RF_THICK_MODES_USE_TRANSFER_FUNCTION) != 0) 
			{
				setTFMode(rp);
			}
			else 
			{
				setMinMaxMode(rp);
			}
			break;  

		case RT_THIN_MIP:
		case RT_THIN_FMIP:
		case RT_MPR_CURVED:
		case RT_THIN_AVE:
		case RT_THIN_MINIP:
			setMinMaxMode(rp);
			break;

		default:
			// Any other render type leaves the canvas state unchanged and reports an error to the
			// caller.
			throw new IOException("Invalid render type");
		}
	}

	protected int getHistIndex() 
	{
		// Maps zoom 2^q to q; zoom values outside 1-32 fall back to image 0.
		int index = 0;
		switch (m_zoomAmt) 
		{
		case 1:
			index = 0;
			break;
		case 2:
			index = 1;
			break;
		case 4:
			index = 2;
			break;
		case 8:
			index = 3;
			break;
		case 16:
			index = 4;
			break;
		case 32:
			index = 5;
			break;
		}
		return index;
	}

	//===========================================================================
	protected void zoomIn() 
	{
		if (m_zoomAmt > 1) 
		{
			// Keeps the view center fixed: start 0, width 600 and zoom 8 give center 2400, the new
			// start is 2400 - 1200 = 1200, and at zoom 4 the view spans 1200 to 3600.
			int center = m_windowStart + m_width * m_zoomAmt / 2;
			m_windowStart -= center;
			m_windowStart >>= 1;
			m_windowStart += center;
			// Only the lower bound is applied here; solveMetrics applies the upper one.
			m_windowStart = Math.max(m_windowStart, -UNZOOMED_WIDTH / 4);
			m_zoomAmt     >>= 1;

			solveMetrics();
			repaint();
		}
	}

	//===========================================================================
	protected void zoomOut() 
	{
		if (m_zoomAmt < 32) 
		{
			// Same center-preserving step as zoomIn, doubling the distance from the center instead
			// of halving it.
			int center = m_windowStart + m_width * m_zoomAmt / 2;
			m_windowStart -= center;
			m_windowStart <<= 1;
			m_windowStart += center;
			m_windowStart = Math.max(m_windowStart, -UNZOOMED_WIDTH / 4);
			m_zoomAmt     <<= 1;

			solveMetrics();
			repaint();
		}
	}

	//===========================================================================
	public void mouseWheelMoved(MouseWheelEvent e) 
	{
		// Each notch zooms one step: negative rotation zooms in and positive zooms out.
		int amt = e.getWheelRotation();

		while (amt != 0) 
		{
			if (amt < 0) 
			{
				zoomIn();
				amt++;
			}
			else 
			{
				zoomOut();
				amt--;
			}
		}
	}

	//===========================================================================
	protected void setUndoSystem(hdrcUndoSystem undoSystem) 
	{
		// Replaces the default undo system so this canvas shares history with its owner.
		m_undo = undoSystem;
	}

	//===========================================================================
	protected void updateActiveGroup(int hux, int mouseX)
	{
		// Looks for a group whose x range holds hux, then retries half a point size right and left
		// in pixels, so a press on the edge of a group's end point still finds the group; null if
		// none matches.
		tfeGroup temp = HUToGroup(hux);
		if (temp == null) 
		{
			int fudge = m_pointSize >> 1;
			temp = HUToGroup(toHUX(mouseX + fudge));
			if (temp == null) 
			{
				temp = HUToGroup(toHUX(mouseX - fudge));
			}
		}
		m_pActiveGroup = temp;
	}

	//===========================================================================
	public void mousePressed(MouseEvent e) 
	{
		// Takes focus so arrow, delete and Ctrl shortcuts reach keyReleased.
		requestFocusInWindow();
		int mouseX   = e.getX();
		// The press position anchors both delta tracking and spread moves.
		m_startDragMouseX = mouseX;
		m_lastMouseX = mouseX;
		int mouseY   = m_lastMouseY = e.getY();
		m_bDragged = false;

		ButtonInfo bi = new ButtonInfo(e);

		// The click detectors get the press so mouseReleased can tell single from double clicks.
		if (bi.m_bLeftModified) {
			m_leftDetector.mouseDown(e);         
		}
		else if (bi.m_bRightModified) {
			m_rightDetector.mouseDown(e);                   
		}

		// The log is cleared at every press; changes made during this press and its release are
		// committed together on release.
		m_selectionLog.clear();

		// A press on the bottom strip starts scrolling and skips all editing.
		if (mouseY >= m_height - SCROLLER_HEIGHT) 
		{
			m_bScrolling = true;
		}
		else 
		{
			int hux = toHUX(mouseX);

			if (m_bGrayscale) 
			{   			
				// The min handle is tested first, so when both bounds are within reach the min one
				// is grabbed; a press elsewhere drags the whole window.
				if (Math.abs(hux - m_rrMin) < ((MPR_BOX_WIDTH * m_zoomAmt) >> 1)) 
				{
					m_dragMode = DRAG_MODE_MIN;
				}
				else if (Math.abs(hux - m_rrMax) < ((MPR_BOX_WIDTH * m_zoomAmt) >> 1)) 
				{
					m_dragMode = DRAG_MODE_MAX;
				}
				else 
				{
					m_dragMode = DRAG_MODE_BOTH;
				}
				m_rrMinStart = m_rrMin;
				m_rrMaxStart = m_rrMax;
			}
			else 
			{   			
				// The active group follows the press so later drags and menu actions act on it.
				updateActiveGroup(hux, mouseX);

				if ((bi.m_bLeftDown || bi.m_bRightDown) && m_pActiveGroup != null) 
				{
					if (bi.m_bLeftDown) {
						m_dragButton = LEFT_MOUSE;
					}
					else {
						m_dragButton = RIGHT_MOUSE;
					}
					tfePoint p = m_pActiveGroup.findPoint(mouseX, mouseY);
					// A right press only remembers the point for a color drag and leaves the
					// selection alone.
					if (bi.m_bRightDown) //drag a point's color
					{
						m_dragPoint = p;
					}
					else 
					{
						// A left press on an unselected point selects it alone unless Ctrl is
						// held; a press on an already selected point keeps the selection so the
						// whole set can be dragged.
						m_activeHighlight = p;
						if (p != null) 
						{   				
							if (m_dragButton == RIGHT_MOUSE || !p.m_bSelected) 
							{
								if (!bi.m_bCtrlDown) 
								{
									m_pActiveGroup.deselectAll();
									m_pActiveGroup.setSelected(p, true);
								}
							}
						}
						else 
						{
							// A left press in empty space clears the selection unless Alt is held.
							if (!bi.m_bAltDown) 
							{
								m_pActiveGroup.deselectAll();
							}
						}
						selectionChanged();
						// Snapshots the points about to be moved so the release can record the
						// move as deltas.
						cacheSelectedPoints();
					}
				}
			}
		}
	}

	//===========================================================================
	private void cacheSelectedPoints() 
	{
		// Copies the selected points, or all points when none are selected, in the same order
		// getSelectedOrAll returns them.
		m_cachedPoints.clear();
		if (m_pActiveGroup == null) 
		{
			return;
		}
		Iterator<tfePoint> iter;
		if (m_pActiveGroup.m_selected.size() == 0) 
		{
			iter = m_pActiveGroup.m_points.iterator();
		}
		else 
		{
			iter = m_pActiveGroup.m_selected.iterator();
		}

		while (iter.hasNext()) 
		{
			m_cachedPoints.add(new tfePoint(iter.next()));    			
		}   	
	}

	//    ===========================================================================
	private void extractUndoMove() 
	{
		if (m_pActiveGroup == null) 
		{
			return;
		}
		// Uses the same selected-or-all choice as cacheSelectedPoints, so index a refers to the
		// same point in both lists.
		int mySize = (m_pActiveGroup.m_selected.size() == 0) ? m_pActiveGroup.m_points.size() : m_pActiveGroup.m_selected.size();
		hdrcTFEUndoMoveSingle moves[] = new hdrcTFEUndoMoveSingle[mySize];

		for (int a=0; a<moves.length; a++) 
		{
			tfePoint current = null;
			if (m_pActiveGroup.m_selected.size() == 0) 
			{
				current = m_pActiveGroup.m_points.get(a);
			}
			else 
			{
				current = m_pActiveGroup.m_selected.get(a);
			}
			tfePoint other = m_cachedPoints.get(a);
			// Deltas cover x and both y values, so one undo step restores a move in either
			// transfer function.
			double deltaX = current.m_x - other.m_x;
			double deltaY = current.m_y - other.m_y;
			double delta2Y = current.m_y2 - other.m_y2;

			// The group and the point are referenced by index, so undo works on reloaded objects
			// as long as the order matches.
			moves[a] = new hdrcTFEUndoMoveSingle(this, m_groups.indexOf(m_pActiveGroup), m_pActiveGroup.m_points.indexOf(current), deltaX, deltaY, delta2Y);
		}
		hdrcMultiUndoable undo = new hdrcMultiUndoable(moves, "Move control point(s)");
		m_undo.addUndoable(undo);    	
	}

	//===========================================================================
	public void mouseDragged(MouseEvent e) 
	{
		ButtonInfo bi = new ButtonInfo(e);

		int mouseX  = e.getX();
		int mouseY  = e.getY();

		// Deltas are relative to the previous event, not to the press.
		int deltaX   = mouseX - m_lastMouseX;
		int deltaY   = mouseY - m_lastMouseY;
		m_bDragged = true;

		if (m_bScrolling) 
		{
			// The thumb spans the 6144-unit scroll range over the component width, so with width
			// 600 a 10-pixel drag moves the view by 102 units.
			int fullWindow = UNZOOMED_WIDTH * 3 / 2;
			int width      = m_width * m_zoomAmt;
			int adjust = deltaX * fullWindow / m_width;
			m_windowStart += adjust;
			m_windowStart = Math.max(m_windowStart, -UNZOOMED_WIDTH / 4);
			m_windowStart = Math.min(m_windowStart, UNZOOMED_WIDTH * 5 / 4 - width);

			solveMetrics();
			repaint();
		}
		else if (m_bGrayscale) //just move the Min/Max Values
		{
			// Converts pixel motion into internal units at the current zoom.
			deltaX = deltaX * m_zoomAmt;
			deltaY = deltaY * m_zoomAmt;

			if (m_dragMode != 0) 
			{
				//none for min or max
				boolean bSwapXY = false;
				// With Alt while dragging the whole window, the vertical motion drives the change:
				// min moves by it and max by its negative, so the window widens or narrows around
				// its middle.
				if (bi.m_bAltDown && m_dragMode == DRAG_MODE_BOTH) 
				{
					bSwapXY = true;
				}

				//get the appropriate axis
				int finalDeltaX = deltaX;
				int finalDeltaY = deltaY;
				if (bSwapXY) 
				{
					finalDeltaX = deltaY;
					finalDeltaY = deltaY;
				}

				//do min
				if ((m_dragMode & DRAG_MODE_MIN) != 0) 
				{
					// Limits the min bound to -1024 through 4095; e.g. m_rrMin 4090 with a delta
					// of 20 gives a delta of 5.
					if (m_rrMin + finalDeltaX > 4095) 
					{
						finalDeltaX = Math.min(4095 - m_rrMin, finalDeltaX);
					}
					if (m_rrMin + finalDeltaX < -1024) 
					{
						finalDeltaX = Math.max( -1024 - m_rrMin, finalDeltaX);
					}
					repaint();
				}

				if (bSwapXY) 
				{
					finalDeltaY = -finalDeltaX;
				}
				else 
				{
					finalDeltaY = finalDeltaX;
				}

				//do max
				if ((m_dragMode & DRAG_MODE_MAX) != 0) 
				{
					// Limits the max bound to 0 through 5119.
					if (m_rrMax + finalDeltaY > 5119) 
					{
						finalDeltaY = Math.min(5119 - m_rrMax, finalDeltaY);
					}
					if (m_rrMax + finalDeltaY < 0) 
					{
						finalDeltaY = Math.max( -m_rrMax, finalDeltaY);
					}
					repaint();
				}

				if (bSwapXY) 
				{
					finalDeltaX = -finalDeltaY;
				}
				else 
				{
					finalDeltaX = finalDeltaY;
				}

				// When moving both bounds would cross them, they collapse to the middle with a gap
				// of 1.
				if (m_dragMode == DRAG_MODE_BOTH) 
				{
					if (m_rrMin + finalDeltaX > m_rrMax + finalDeltaY) 
					{
						int middle  = (m_rrMin + m_rrMax) / 2;
						m_rrMin     = middle;
						m_rrMax     = middle + 1;
					}
					else 
					{
						m_rrMin += finalDeltaX;
						m_rrMax += finalDeltaY;
					}
				}
				else 
				{
					// Dragging a single bound keeps min at least one unit below max.
					if ((m_dragMode & DRAG_MODE_MIN) != 0) 
					{
						m_rrMin += finalDeltaX;
						if ((m_dragMode & DRAG_MODE_MAX) == 0) 
						{
							if (m_rrMin >= m_rrMax) 
							{
								m_rrMin = m_rrMax - 1;
							}
						}
					}
					if ((m_dragMode & DRAG_MODE_MAX) != 0) 
					{
						m_rrMax += finalDeltaY;
						if ((m_dragMode & DRAG_MODE_MIN) == 0) 
						{
							if (m_rrMax <= m_rrMin) 
							{
								m_rrMax = m_rrMin + 1;
							}
						}
					}
				}
				// Pushes the new window live on each drag step.
				updateControl();
			}
		}	
		else if (m_dragButton == LEFT_MOUSE) 
		{
			if (m_pActiveGroup != null) 
			{
				// With Shift, the first drag step fixes the axis: deltaX 5 and deltaY 2 lock y and
				// allow only horizontal motion until release.
				if (bi.m_bShiftDown) 
				{
					if (!m_bFakeLockX && !m_bFakeLockY) 
					{
						if (Math.abs(deltaX) >= Math.abs(deltaY)) 
						{
							m_bFakeLockY = true;
						}
						else 
						{
							m_bFakeLockX = true;
						}
					}
				}

				// Alt switches to spread mode, where vertical motion spreads or squeezes the
				// points around the press position.
				moveSelectedPoints(bi.m_bAltDown, deltaX, deltaY);
			}
		}
		else if (m_dragButton == RIGHT_MOUSE) 
		{
			// A right drag only moves the ghost point drawn by paint.
			repaint();
		}

		m_lastMouseX = mouseX;
		m_lastMouseY = mouseY;

		updateStatus();
	}

	//===========================================================================
	public void mouseReleased(MouseEvent e) 
	{
		ButtonInfo bi = new ButtonInfo(e);

		// Commits the selection changes made by this press as one undo step.
		applySelectionLog();
		if (m_dragMode > 0 && m_bDragged) 
		{
			// Records the window change since the press in render units (×16).
			hdrcTFEUndoWindowLevels undo = new hdrcTFEUndoWindowLevels(this, (m_rrMin - m_rrMinStart) * 16, (m_rrMax - m_rrMaxStart) * 16);        	
			m_undo.addUndoable(undo);
		}
		if (m_bScrolling) 
		{
			m_bScrolling = false;
		}
		if ((m_dragButton == LEFT_MOUSE) && m_bDragged) 
		{
			try {
				// After a left drag the final render runs once, then the move is stored from the
				// snapshot taken at the press.
				m_control.renderFinal();
			} catch (IOException e1) {
			}
			extractUndoMove();
		}
		else if (m_dragButton == RIGHT_MOUSE && m_bDragged) 
		{
			if (m_pActiveGroup != null && m_dragPoint != null) 
			{
				int x = toHUX(e.getX());
				int y = toHUY(e.getY());

				tfePoint toDrag = m_dragPoint;

				updateActiveGroup(x, e.getX());
				tfePoint p = null;
				if (m_pActiveGroup != null) 
				{
					// The drop target is looked up in the group under the release point, which may
					// differ from the pressed group.
					p = m_pActiveGroup.findPoint(e.getX(), e.getY());
				}
				//dropped on an existing point: copy the color
				if (p != null) 
				{					
					// Dropping onto a point copies the dragged point's front color into the
					// target's front slot; the undo stores RGB deltas for both slots, so the
					// untouched slot records zeros.
					Color dragColor = getFrontColor(toDrag);
					Color oldColor = p.m_color, oldColor2 = p.m_color2;
					if (m_activeTF == 0) {
						p.m_color = dragColor;
					}
					else {
						p.m_color2 = dragColor;						
					}
					if (m_undo != null) 
					{
						hdrcTFEUndoColorChange undo = new hdrcTFEUndoColorChange(this, m_groups.indexOf(m_pActiveGroup), m_pActiveGroup.m_points.indexOf(p),
								p.m_color.getRed() - oldColor.getRed(),
								p.m_color.getGreen() - oldColor.getGreen(),
								p.m_color.getBlue() - oldColor.getBlue(),
								p.m_color2.getRed() - oldColor2.getRed(),
								p.m_color2.getGreen() - oldColor2.getGreen(),
								p.m_color2.getBlue() - oldColor2.getBlue());
						m_undo.addUndoable(undo);
					}                    

					updateControl();
					try {
						m_control.renderFinal();
					} catch (IOException e1) 
					{
					}
				}
				else 
				{
					// Drops outside the editable range do nothing; x must lie in 0-4094, so a drop
					// at 4095 is discarded.
					if (x < 0 || x >= UNZOOMED_WIDTH - 1 || y < 0 || y > UNZOOMED_HEIGHT) 
					{
						//dragged off the canvas, they promptly threw it away
					}
					else 
					{
						if (m_pActiveGroup == null) 
						{
							// A drop outside every group takes a free group slot; createGroup
							// returns null when none is left.
							m_pActiveGroup = createGroup(x);
						}
						if (m_pActiveGroup != null) 
						{
							// The new point gets both colors of the dragged point; blending is
							// turned off so they are kept, though createPoint still blends its
							// back values.
							createPoint(x, y, toDrag.m_color, toDrag.m_color2, true); //don't blend new one up
						}
					}
				}
			}
		}

		// Clears all drag state so the next press starts fresh.
		m_dragPoint = null;
		m_dragButton = 0;
		m_dragMode = 0;
		m_bFakeLockX = m_bFakeLockY = false;

		// Unless the release is over a point of the active group, the active group moves to the
		// group under the cursor.
		if (!m_bGrayscale) 
		{
			tfePoint p = null;
			if (m_pActiveGroup != null) 
			{
				if (bi.m_bLeftModified) 
				{
					p = m_pActiveGroup.findPoint(e.getX(), e.getY());
				}
			}
			if (p == null) 
			{
				tfeGroup otherGroup = findGroup(e.getX());
				if (otherGroup != null) 
				{
					m_pActiveGroup = otherGroup;
				}
			}
		}

		//check for mouse clicks
		if (bi.m_bLeftModified) {
			m_leftDetector.mouseUp(e);
			if (m_leftDetector.isSingleClick()) {
				myMouseClicked(e, m_leftDetector.isDoubleClick());
			}
		}
		else if (bi.m_bRightModified) {
			m_rightDetector.mouseUp(e);
			if (m_rightDetector.isSingleClick()) {
				myMouseClicked(e, m_rightDetector.isDoubleClick());
			}
		}

		updateStatus();
		repaint();
	}

	public Vector<tfeGroup> getGroups() {
		return m_groups;
	}

	//===========================================================================
    public tfeGroup findGroup(int mouseX) 
    {
    	// A group whose x range holds the cursor wins first, in m_groups order.
    	Iterator<tfeGroup> iter = m_groups.iterator();
    	while (iter.hasNext()) 
    	{
    		tfeGroup other = iter.next();
    		if (other.HUInRange(toHUX(mouseX)) == tfeGroup.HU_IN_RANGE) 
    		{
    			return other;
    		}
    	}        

    	//still can't find it?  look nearby
    	iter = m_groups.iterator();
    	// Then ranges are widened by half a point size converted to units: size 13 gives 6 pixels,
    	// which at zoom 8 is 48 units.
    	int fudge = m_pointSize / 2;
    	while (iter.hasNext()) 
    	{
    		tfeGroup other = iter.next();
    		if (other.HUInRange(toHUX(mouseX), fudge * m_zoomAmt) == tfeGroup.HU_IN_RANGE) 
    		{   			
    			return other;
    		}
    	}
    	return null;
    }

	//===========================================================================
    public void toggleGroup(tfeGroup p) 
    {
        // Flips the group's enabled state, which getRenderRanges sends as Status, then pushes and
        // renders.
        p.m_bEnabled = !p.m_bEnabled;
        updateControl();
        try {
            m_control.renderFinal();
        } catch (IOException e1) 
        {
        }        
    }

	//===========================================================================
	protected tfeGroup HUToGroup(int x) 
	{
		// Unlike findGroup, only exact range hits count.
		Iterator<tfeGroup> iter = m_groups.iterator();
		while (iter.hasNext()) 
		{
			tfeGroup temp = iter.next();
			if (temp.HUInRange(x) == tfeGroup.HU_IN_RANGE) 
			{
				return temp;
			}
		}
		return null;
	}

	//===========================================================================
	protected void createPoint(int x, int y, Color c, Color c2, boolean dontBlend) 
	{
		// Clearing the log first means the create entries added by addPoint are committed as one
		// undo step at the end.
		m_deleteLog.clear();
		tfePoint p = new tfePoint(m_pActiveGroup);
		p.m_x = x;
		// A new point starts with the same y in both transfer functions.
		p.m_y = p.m_y2 = y;
		p.m_color = c;
		p.m_color2 = c2;
		m_pActiveGroup.addPoint(p);

		// The first point of a group gets a companion 100 units to its right, or to its left at or
		// above x 3995, so the group covers a range; e.g. x 4000 gives a companion at 3900.
		boolean firstTime = m_pActiveGroup.m_points.size() == 1;
		if (firstTime) 
		{
			tfePoint p1 = new tfePoint(p);
			if (p.m_x < 4095.0 - 100.0) 
			{
				p1.m_x = p.m_x + 100.0;
			}
			else 
			{
				p1.m_x = p.m_x - 100.0;
			}
			m_pActiveGroup.addPoint(p1);
			m_pActiveGroup.setSelected(p1, true);
			// A zero move with only the companion selected runs the bounds, uniqueness and sort
			// steps and pushes the ranges, and the companion is then deselected again.
			moveSelectedPoints(false, 0, 0);
			m_pActiveGroup.setSelected(p1, false);
		}
		// Unique x values followed by a sort make neighbors by index neighbors in x, which the
		// blends below rely on.
		m_pActiveGroup.ensurePointsAreUnique();
		m_pActiveGroup.sortPointsOnX();
		// A point added to an existing group takes both colors interpolated from its neighbors,
		// unless dontBlend is set.
		if (!firstTime && !dontBlend) 
		{
			m_pActiveGroup.blendPointWithNeighbors(p, true);
		}    	
		// The back transfer function's y and color always follow the neighbors, so adding a point
		// does not change the other curve; neighbors at x 100 and 300 put a point at 150 at 25%
		// between them.
		m_pActiveGroup.blendPointBackWithNeighbors(p);

		repaint();
		updateControl();
		try {
			m_control.renderFinal();
		} catch (IOException e) 
		{
		}
		// Commits the points added by this call as one undo step.
		applyDeleteLog();
	}

	//===========================================================================
	protected hdrcRenderControl getControl() 
	{
		return m_control;
	}

	//===========================================================================
	protected tfeGroup createGroup(int x) 
	{
		// The number of groups is fixed by the render parameter slots, so a new group reuses the
		// first one without points, or none if all are in use.
		tfeGroup p = null;
		Iterator<tfeGroup> iter = m_groups.iterator();
		while (iter.hasNext()) 
		{
			tfeGroup temp = iter.next();
			if (temp.m_points.size() == 0) 
			{
				p = temp;
				break;
			}
		}       
		if (p == null) 
		{
			return null;
		}
		else 
		{
			m_groups.remove(p);

			// Keeps m_groups ordered by x: the group is inserted after the last group lying left
			// of x, or at 0; empty groups report HU_RANGE_EMPTY and are passed over.
			int pos = 0;
			for (int q=m_groups.size() - 1; q>=0; q--) 
			{
				int retval = m_groups.get(q).HUInRange(x);
				if (retval == tfeGroup.HU_GREATER_THAN_RANGE) 
				{
					pos = q + 1;
					break;
				}
			}
			m_groups.insertElementAt(p, Math.max(pos, 0));
			return p;
		}
	}

	//===========================================================================
	public void blendPointWithNeighbors(tfePoint point) 
	{
		// Blends only the front color (false) and records an undo step holding the color change of
		// both slots.
		Color oldColor = point.m_color;
		Color oldColor2 = point.m_color2;

		m_pActiveGroup.blendPointWithNeighbors(point, false);
		hdrcTFEUndoColorChange undo = new hdrcTFEUndoColorChange(this, m_groups.indexOf(m_pActiveGroup), m_pActiveGroup.m_points.indexOf(point),
				point.m_color.getRed() - oldColor.getRed(),
				point.m_color.getGreen() - oldColor.getGreen(),
				point.m_color.getBlue() - oldColor.getBlue(),
				point.m_color2.getRed() - oldColor2.getRed(),
				point.m_color2.getGreen() - oldColor2.getGreen(),
				point.m_color2.getBlue() - oldColor2.getBlue());
		updateControl();

		m_undo.addUndoable(undo);
		try {
			m_control.renderFinal();
		} catch (IOException e) {
		}
	}

	//===========================================================================
	public void setColor(Color color, tfePoint point, Vector<hdrcUndoable> undoables) 
	{
		// A null color changes nothing and adds no undo step.
		Color oldColor = point.m_color;
		Color oldColor2 = point.m_color2;
		if (color != null) 
		{
			if (m_activeTF == 0) {
				point.m_color = color;
			}
			else {
				point.m_color2 = color;
			}
			hdrcTFEUndoColorChange undo = new hdrcTFEUndoColorChange(this, m_groups.indexOf(m_pActiveGroup), m_pActiveGroup.m_points.indexOf(point),
					point.m_color.getRed() - oldColor.getRed(),
					point.m_color.getGreen() - oldColor.getGreen(),
					point.m_color.getBlue() - oldColor.getBlue(),
					point.m_color2.getRed() - oldColor2.getRed(),
					point.m_color2.getGreen() - oldColor2.getGreen(),
					point.m_color2.getBlue() - oldColor2.getBlue());
			updateControl();

			// The step goes into the caller's list so several points become one multi-step undo.
			undoables.add(undo);
			try {
				m_control.renderFinal();
			} catch (IOException e) 
			{
			}
		}
	}

	//===========================================================================
	public void myMouseClicked(MouseEvent e, boolean doubleClick) 
	{
		ButtonInfo bi = new ButtonInfo(e);

		int hux = toHUX(e.getX());
		int huy = toHUY(e.getY());

		tfeGroup p = HUToGroup(hux);
		// A left double click outside every group starts a new group with a white first point, or
		// does nothing when no group slot is free; it always ends the handling here.
		if (bi.m_bLeftModified && p == null && doubleClick) 
		{
			tfeGroup temp = createGroup(hux);
			if (temp != null) 
			{
				m_pActiveGroup = temp;
				createPoint(hux, huy, Color.WHITE, Color.WHITE, false);
			}
			return;
		}
		if (m_bGrayscale) 
		{
			return;
		}
		if (m_pActiveGroup == null) 
		{
			return;
		}

		if (bi.m_bLeftModified) 
		{
			if (doubleClick) 
			{
				// Double clicks inside a group add a white point, but only for x from 0 to 4094.
				if (hux >= 0 && hux < UNZOOMED_WIDTH - 1) //ignore clicks off the canvas
				{
					createPoint(hux, huy, Color.WHITE, Color.WHITE, false);
				}
			}
			else 
			{
				// A single left click toggles the point with Ctrl, clears the selection in free
				// space without Ctrl, and commits the change as one undo step.
				m_selectionLog.clear();
				tfePoint found  = m_pActiveGroup.findPoint(e.getX(), e.getY());
				if (found != null) 
				{
					if (bi.m_bCtrlDown) 
					{
						m_pActiveGroup.setSelected(found, !found.m_bSelected);
					}
				}
				else //in free space
				{
					if (!bi.m_bCtrlDown) 
					{
						m_pActiveGroup.deselectAll();
					}
				}
				selectionChanged();
				applySelectionLog();
			}
		}
		else if (bi.m_bRightModified) 
		{
			// A right click on an unselected point selects it alone, then the popup is shown for
			// the group under the cursor, and its x is kept for the menu actions.
			tfeGroup group = findGroup(e.getX());
			if (group != null) 
			{
				tfePoint point = group.findPoint(e.getX(), e.getY());
				if (point != null && !group.m_selected.contains(point)) 
				{
					m_selectionLog.clear();
					group.deselectAll();
					group.setSelected(point, true);		   								
					selectionChanged();
					applySelectionLog();
				}			
				m_menu.show(this, e.getX(), e.getY());
				m_menuX = e.getX();       		
			}
		}
		repaint();
	}

	//===========================================================================
	public void mouseClicked(MouseEvent e) 
	{
	}

	//===========================================================================
	private void selectionChanged() 
	{
		// Reports whether any of the selected points, or all points when none are selected, is lit
		// in the front transfer function; the check compares the returned color to LIT_OUTLINE by
		// identity.
		boolean anyLit = false;
		if (m_pActiveGroup != null) 
		{
			Vector<tfePoint> points = m_pActiveGroup.m_selected;
			if (points.size() == 0) {
				points = m_pActiveGroup.m_points;
			}
			Iterator<tfePoint> iter = points.iterator();
			while (iter.hasNext()) 
			{
				tfePoint point = iter.next();
				if (getFrontLit(point) == LIT_OUTLINE) 
				{
					anyLit = true;
					break;
				}
			}
		}
		m_parent.selectionChanged(anyLit);

		//update color chooser to match the selection
		if (m_colorChooser != null) 
		{
			Vector<tfePoint> pointsSelectOrCurrent = m_pActiveGroup.getSelectedHoverOrAll(m_lastMouseX, m_lastMouseY);
			m_bIgnoreColorChanged = true;
			m_colorChooser.getSelectionModel().setSelectedColor(getFrontColor(pointsSelectOrCurrent.get(0)));
			m_bIgnoreColorChanged = false;
		}    	
	}

	//===========================================================================
	private void applySelectionLog() 
	{
		// The log is not cleared here; the next gesture clears it before collecting new entries.
		if (m_selectionLog.size() > 0) 
		{   		
			hdrcTFEUndoSelectSingle selections[] = new hdrcTFEUndoSelectSingle[m_selectionLog.size()];
			m_selectionLog.copyInto(selections);
			hdrcMultiUndoable undo = new hdrcMultiUndoable(selections, "Select/Deselect point(s)");
			m_undo.addUndoable(undo);
		}
	}

	//===========================================================================
	private void applyDeleteLog() 
	{
		// Like applySelectionLog, the log is left as is until the next create or delete clears it.
		if (m_deleteLog.size() > 0) 
		{
			hdrcTFEUndoDeleteCreate deletes[] = new hdrcTFEUndoDeleteCreate[m_deleteLog.size()];
			m_deleteLog.copyInto(deletes);
			hdrcMultiUndoable undo = new hdrcMultiUndoable(deletes, "Delete point(s)");
			m_undo.addUndoable(undo);
		}
	}

	//===========================================================================
	protected void moveSelectedPoints(boolean singlePoint, int deltaX, int deltaY) 
	{
		double deltaHUX = 0;
		double deltaHUY = 0;

		// Arrow keys can arrive before any group is active, e.g. in grayscale mode.
		if (m_pActiveGroup == null) 
		{
			return;
		}
		// Moves the selected points, or every point in the group when none are selected.
		Vector<tfePoint> pointsToUse = m_pActiveGroup.getSelectedOrAll();

		// -12345 marks "no point seen yet" for the span scan.
		double minX = -12345.0;
		double maxX = 0.0;

		Iterator<tfePoint> spanIter = pointsToUse.iterator();
		while (spanIter.hasNext()) 
		{
			tfePoint point = spanIter.next();
			if (minX == -12345.0) 
			{
				minX = maxX = point.m_x;
			}
			if (point.m_x < minX) 
			{
				minX = point.m_x;
			}
			else if (point.m_x > maxX) {
				maxX = point.m_x;
			}
		}
		
		double halfSpanX = 0.0;

		double dragStartHUX = 0.0;

		// The press position in internal x is the center that spread moves work around.
		dragStartHUX = toHUX(m_startDragMouseX);
		// Half of the x span of the points being moved. It is 0 when only one point is moved,
		// which the singlePoint branches guard against.
		halfSpanX = (maxX - minX) / 2.0;

		//scale the drag amount on the zoom factor
		if (m_bLockX || m_bFakeLockX) 
		{
			deltaHUX = 0;
		}
		else 
		{
			deltaHUX = deltaX * m_zoomAmt;
		}
		if (m_bLockY || m_bFakeLockY) 
		{
			deltaHUY = 0;
		}
		else 
		{
			// Converts pixel motion into an internal y change, flipped: with a 200-pixel plot,
			// dragging down 5 pixels gives -5 * 4096 / 200 = -102.
			deltaHUY = toHUY(m_height - SCROLLER_HEIGHT + deltaY);
		}

		//Step 1, check each point to see if we can move.
		//check all group points in case a range is selected...
		Iterator<tfePoint> iter = pointsToUse.iterator();
		boolean bOkToMove = true;
		
		// For a downward drag, predicts the spread-mode x of each point and refuses the move when
		// two neighbors would come within 1.01 units; e.g. half span 100, anchor 200 and deltaY 1
		// move a point at 100 to 103 and one at 300 to 297.
		if (deltaY > 0) {
			//check for spill over the end of range
			tfePoint last = null;
			while (iter.hasNext()) 
			{
				tfePoint point = iter.next();
				if (last != null) {
					double left = (dragStartHUX - point.m_x) / halfSpanX * 3.0 * deltaY;
					double lastLeft = (dragStartHUX - last.m_x) / halfSpanX * 3.0 * deltaY;
					lastLeft += last.m_x;
					left += point.m_x;
					double diff = left - lastLeft;
					if (diff < 1.01) {
						bOkToMove = false;
						break;
					}
				}
				last = point;
			}
		}
		iter = pointsToUse.iterator();
		while (iter.hasNext()) 
		{
			tfePoint point = iter.next();

			// In spread mode y stays fixed and each point moves in x by its distance from the
			// anchor over the half span, times 3 * deltaY; a zero span moves nothing.
			if (singlePoint) {
				deltaHUY = 0;
				if (halfSpanX < 0.001) {
					deltaHUX = 0;
				}
				else {
					deltaHUX = (dragStartHUX - point.m_x) / halfSpanX * 3.0 * deltaY;
				}
			}

			double pointFrontY = getFrontY(point);

			// Clamps the front y to 0-4095; deltaHUY is shared across points, so one clamped point
			// shortens the vertical move for all of them and the shape is kept.
			if (pointFrontY + deltaHUY > UNZOOMED_WIDTH - 1) 
			{
				deltaHUY = (UNZOOMED_WIDTH - 1) - pointFrontY;
				bOkToMove = false;
			}
			if (pointFrontY + deltaHUY < 0) 
			{
				deltaHUY = -(pointFrontY);
				bOkToMove = false;
			}

			// Other groups block horizontal moves: a point may not come within 1 unit of a
			// neighboring group's end, and spread moves are refused outright when 3 * |deltaY|
			// would reach it.
			Iterator<tfeGroup> iter2 = m_groups.iterator();
			while (iter2.hasNext()) 
			{
				tfeGroup other = iter2.next();
				if (other == m_pActiveGroup) 
				{
					continue;
				}
				double trialX = point.m_x + deltaHUX;

				if (other.m_points.size() > 0) 
				{
					tfePoint otherFirst = other.m_points.get(0);
					tfePoint otherLast = other.m_points.get(other.m_points.size() - 1);

					if (deltaHUX <= 0) //moving to the left
					{
						if (point.m_x > otherLast.m_x && point.m_x - 3.0 * -deltaY <= otherLast.m_x + 1.0) 
						{
							bOkToMove = false; 
						}
						if (point.m_x > otherLast.m_x && trialX <= otherLast.m_x + 1.0) 
						{
							//the other group's last point blocks the move, so shorten it
							deltaHUX += (otherLast.m_x - trialX) + 2.0;
							if (deltaHUX == 0) 
							{
								continue;
							}
						}
					}
					if (deltaHUX >= 0) 
					{
						if (point.m_x < otherLast.m_x && point.m_x + 3.0 * -deltaY >= otherFirst.m_x - 1.0) 
						{
							bOkToMove = false;
						}
						if (point.m_x < otherLast.m_x && trialX >= otherFirst.m_x - 1.0) 
						{
							//the other group's first point blocks the move, so shorten it
							deltaHUX -= (trialX - otherFirst.m_x + 2.0);
						}
					}
				}
			}
		}

		// Plain moves always apply with the clamped deltas; spread moves only when every check
		// passed.
		if (!singlePoint || bOkToMove) 
		{
			iter = pointsToUse.iterator();
			while (iter.hasNext()) 
			{			
				tfePoint point = iter.next();

				if (singlePoint) {
					deltaHUY = 0;
					if (halfSpanX < 0.001) {
						deltaHUX = 0;
					}
					else {
						deltaHUX = (dragStartHUX - point.m_x) / halfSpanX * 3.0 * deltaY;
					}
				}

				// x is shared by both transfer functions; only the front y moves.
				point.m_x = point.m_x + deltaHUX;
				if (m_activeTF == 0) {
					point.m_y = point.m_y + deltaHUY;
				}
				else {
					point.m_y2 = point.m_y2 + deltaHUY;					
				}
			} 
		}

		// Restores unique, sorted x after the move and pushes it live; the caller renders the
		// final image on release.
		m_pActiveGroup.ensurePointsAreUnique();
		m_pActiveGroup.sortPointsOnX();
		repaint();
		updateControl();
	}

	//===========================================================================
	public void keyReleased(KeyEvent event)
	{
		// Keys act on release.
		ButtonInfo bi = new ButtonInfo(event);

		//deal with specific keys
		switch (event.getKeyCode()) 
		{
		case KeyEvent.VK_LEFT:
			// Each arrow nudges by one pixel's worth, e.g. 8 units left at zoom 8, between a
			// snapshot and an undo record; up raises y because the pixel delta is negative.
			cacheSelectedPoints();
			moveSelectedPoints(false, -1, 0);
			extractUndoMove();
			break;
		case KeyEvent.VK_RIGHT:
			cacheSelectedPoints();
			moveSelectedPoints(false, 1, 0);
			extractUndoMove();
			break;
		case KeyEvent.VK_UP:
			cacheSelectedPoints();
			moveSelectedPoints(false, 0, -1);
			extractUndoMove();
			break;
		case KeyEvent.VK_DOWN:
			cacheSelectedPoints();
			moveSelectedPoints(false, 0, 1);
			extractUndoMove();
			break;
		case KeyEvent.VK_DELETE:
		case KeyEvent.VK_BACK_SPACE:
			// Delete and Backspace remove the selected points, or all points when none are
			// selected, then push and render.
			if (m_pActiveGroup != null) 
			{
				m_pActiveGroup.deleteSelected();
				repaint();
				updateControl();
				try {
					m_control.renderFinal();
				} catch (IOException e) {					
				}        			
			}
			break;
		case KeyEvent.VK_A:
			// Ctrl+A selects every point of the group under the last mouse x and commits it as one
			// undo step.
			if (bi.m_bCtrlDown) 
			{
				m_selectionLog.clear();
				tfeGroup group = findGroup(m_lastMouseX);
				if (group != null) 
				{
					group.selectAll();
				}
				selectionChanged();
				applySelectionLog();
				repaint();
			}
			break;
		case KeyEvent.VK_Z:
			if (bi.m_bCtrlDown) 
			{
				// Ctrl+Z undoes one step when possible, then renders and repaints.
				if (m_undo.canUndo()) 
				{
					m_undo.undo();
				}
                try {
                    m_control.renderFinal();
                } catch (IOException e) 
                {
                }
				repaint();
			}
			break;
		case KeyEvent.VK_Y:
			if (bi.m_bCtrlDown) 
			{
				// Ctrl+Y redoes one step when possible, then renders and repaints.
				if (m_undo.canRedo()) 
				{
					m_undo.redo();
				}
                try {
                    m_control.renderFinal();
                } catch (IOException e) 
                {
                }
				repaint();
			}
			break;       		
		}
		// Every key refreshes the status, since values may have changed.
		updateStatus();
	}

	//===========================================================================
	public void mouseEntered(MouseEvent e) {
	}

	//===========================================================================
	public void mouseExited(MouseEvent e) 
	{
	}

	//===========================================================================
	public void mouseMoved(MouseEvent e) 
	{
		// Tracking the cursor keeps the status and the hover highlight current.
		m_lastMouseX = e.getX();
		m_lastMouseY = e.getY();
		updateStatus();
		repaint();
	}

	//===========================================================================
	public void keyTyped(KeyEvent e) {
	}

	//===========================================================================
	public void keyPressed(KeyEvent e) 
	{
	}

	//===========================================================================
	//===========================================================================
	//===========================================================================
	//===========================================================================
	protected class tfePoint 
	{
		/**
		 * In render units divided by 16; shared by both transfer functions.
		 */
		protected double m_x;
		/**
		 * Internal log-scale opacity of the first transfer function; m_y2 holds the second.
		 */
		protected double m_y;
		protected double m_y2;

		protected Color m_color;
		protected Color m_color2;

		/**
		 * 0 means lit, as getFrontLit reads it; m_lighting2 is the flag for the second transfer
		 * function.
		 */
		protected int m_lighting;
		protected int m_lighting2;
		protected boolean m_bSelected  = false;

		/**
		 * Owning group; paint compares it to the active group to decide on the red box and the
		 * extra outline.
		 */
		protected tfeGroup m_parent;  

		//===========================================================================
		protected tfePoint(tfePoint other) {
			// Field-by-field copy; the Color objects are immutable and shared.
			m_x = other.m_x;
			m_y = other.m_y;
			m_y2 = other.m_y2;
			m_color = other.m_color;
			m_color2 = other.m_color2;

			m_lighting = other.m_lighting;
			m_lighting2 = other.m_lighting2;
			m_bSelected = other.m_bSelected;
			m_parent = other.m_parent;
		}

		//===========================================================================
		protected tfePoint(tfeGroup parent) 
		{
			m_parent = parent;
		}

		//===========================================================================
		protected void load(COLORED_POINT point) 
		{
			// x is divided by 16 in the passed COLORED_POINT itself before it is read, and y
			// values go through the log mapping.
			point.x /= 16;
			m_x = point.x;
			m_y = hdrcTransferFunctionEditorCanvas.toInternalY(point.y);
			m_y2 = hdrcTransferFunctionEditorCanvas.toInternalY(point.y2);
			int code = point.c;
			// Colors are packed with red in the low byte: RGB(16, 32, 48) arrives as 0x302010.
			m_color = new Color(code & 0xff, (code >> 8) & 0xff, (code >> 16) & 0xff);
			code = point.c2;
			m_color2 = new Color(code & 0xff, (code >> 8) & 0xff, (code >> 16) & 0xff);
			m_lighting = point.lighting1;
			m_lighting2 = point.lighting2;
		}

		//===========================================================================
		protected COLORED_POINT getColoredPoint() 
		{
			COLORED_POINT point = new COLORED_POINT();
			// Inverse of load: x is truncated before ×16, so 100.7 becomes 1600, and y goes back
			// through toExternalY.
			point.x = (int)m_x;
			point.y = hdrcTransferFunctionEditorCanvas.toExternalY(m_y);
			point.y2 = hdrcTransferFunctionEditorCanvas.toExternalY(m_y2);
			point.x *= 16;
			int color = m_color.getRed() | (m_color.getGreen() << 8) | (m_color.getBlue() << 16);
			point.c = color;
			color = m_color2.getRed() | (m_color2.getGreen() << 8) | (m_color2.getBlue() << 16);
			point.c2 = color;
			point.lighting1 = m_lighting;
			point.lighting2 = m_lighting2;
			return point;
		}

		//===========================================================================
		//x, y are in pixel coordinates
		protected void paint(Graphics g, int x, int y, Color color, Color lit) 
		{
			// The highlighted point uses the larger size; one is subtracted so the filled square
			// is exactly size pixels wide.
			int size = m_highlightedPoint == this ? m_pointSize : m_pointSizeInactive;
			size--;

			// A selected point of the active group gets a red box 4 pixels wider on each side,
			// with the alpha of the given color.
			if (m_bSelected && m_pActiveGroup == m_parent)
			{
				g.setColor(new Color(255, 0, 0, color.getAlpha()));
				g.fillRect(x - (size >> 1) - 4, y - (size >> 1) - 4, size + 8, size + 8);
			}

			//outline
			g.setColor(lit);     
			// Points of the active group get a second outline ring.
			if (m_pActiveGroup == m_parent) {
				g.drawRect(x - (size >> 1) - 2, y - (size >> 1) - 2, size + 3, size + 3);
			}
			g.drawRect(x - (size >> 1) - 1, y - (size >> 1) - 1, size + 1, size + 1);
			g.setColor(color);
			g.fillRect(x - (size >> 1), y - (size >> 1), size, size);
		}
	}

	//===========================================================================
	protected class tfeGroup 
	{
		/**
		 * Kept sorted by x after load, createPoint and each move; neighbors by index are neighbors
		 * in x.
		 */
		public Vector<tfePoint> m_points = new Vector<tfePoint>();
		/**
		 * The selected subset; each entry also has m_bSelected set.
		 */
		protected Vector<tfePoint> m_selected = new Vector<tfePoint>();
		/**
		 * True when the range's Status is 0; getRenderRanges writes it back the same way.
		 */
		protected boolean m_bEnabled;

		protected final static int HU_IN_RANGE            = 0;
		protected final static int HU_RANGE_EMPTY         = 1;
		protected final static int HU_LESS_THAN_RANGE     = 2;
		protected final static int HU_GREATER_THAN_RANGE  = 3;

		//===========================================================================
		protected void deselectAll() 
		{
			// Only points whose flag was actually set produce undo entries.
			while (m_selected.size() > 0) 
			{
				tfePoint point = m_selected.remove(0);
				if (point.m_bSelected) 
				{
					point.m_bSelected = false;                                                                                         
					m_selectionLog.add(new hdrcTFEUndoSelectSingle(hdrcTransferFunctionEditorCanvas.this, m_groups.indexOf(this), m_points.indexOf(point), false));
				}
			}
		}

		//===========================================================================
		protected void getSelectionFrom(tfeGroup other) 
		{
			// Selection is copied by position, so only indexes that exist in this group are
			// restored.
			if (other == null) 
			{
				return;
			}
			Iterator<tfePoint> iter = other.m_selected.iterator();
			while (iter.hasNext()) 
			{
				tfePoint point = iter.next();
				int index = other.m_points.indexOf(point);
				if (index >= 0 && index < m_points.size()) 
				{
					tfePoint myReal = m_points.get(index);
					myReal.m_bSelected = true;
					m_selected.add(myReal);
				}
			}    	
		}

		//===========================================================================
		protected void selectAll() 
		{
			Iterator<tfePoint> iter = m_points.iterator();
			while (iter.hasNext()) 
			{
				tfePoint point = iter.next();
				setSelected(point, true);
			}
		}

		//===========================================================================
		protected void setSelected(tfePoint point, boolean bSelect) 
		{
			// A point already in the requested state changes nothing and logs nothing.
			if (point.m_bSelected == bSelect) 
			{
				return;
			}
			point.m_bSelected = bSelect;
			if (bSelect) 
			{
				if (!m_selected.contains(point)) 
				{
					m_selected.add(point);
				}
			}
			else 
			{
				m_selected.remove(point);
			}
			// The undo entry refers to the group and point by index.
			m_selectionLog.add(new hdrcTFEUndoSelectSingle(hdrcTransferFunctionEditorCanvas.this, m_groups.indexOf(this), m_points.indexOf(point), bSelect));
		}

		//===========================================================================
		public Vector<tfePoint> getSelectedHoverOrAll(int mouseX, int mouseY) 
		{
			Vector<tfePoint> points;
			// The selection wins; without one, the hovered point alone; without that, every point.
			if (m_selected.size() == 0) 
			{
				tfePoint p = findPoint(mouseX, mouseY);
				if (p != null) 
				{
					points = new Vector<tfePoint>();
					points.add(p);
					return points;
				}
			}        
			return getSelectedOrAll();
		}

		//===========================================================================
		public Vector<tfePoint> getSelectedOrHover(int mouseX, int mouseY) 
		{
			// Like getSelectedHoverOrAll but never falls back to all points, so it may return the
			// empty selection vector.
			Vector<tfePoint> points;
			if (m_selected.size() == 0) 
			{
				tfePoint p = findPoint(mouseX, mouseY);
				if (p != null) 
				{
					points = new Vector<tfePoint>();
					points.add(p);
					return points;
				}
			}        
			return m_selected;
		}

		//===========================================================================
		public Vector<tfePoint> getSelectedOrAll() 
		{
			// Returns the group's own vectors, not copies, so changes to the result change the
			// group.
			Vector<tfePoint> points = m_selected;
			if (points.size() == 0)  
			{
				points = m_points;
			}
			return points;
		}

		//===========================================================================
		public tfePoint getPrev(int actualIndex) 
		{
			tfePoint rv;
			if (m_points.size() == 0) 
			{
				rv = null;
			}
			else {
				// At the first index the next point stands in for the missing previous one, so the
				// group needs at least two points there.
				if (actualIndex == 0) 
				{
					rv = m_points.get(actualIndex + 1);
				}
				else 
				{
					rv = m_points.get(actualIndex - 1);
				}
			}
			return rv; 
		}

		//===========================================================================
		public tfePoint getNext(int actualIndex) 
		{
			tfePoint rv;
			if (m_points.size() == 0) 
			{
				rv = null;
			}
			else {
				// At the last index the previous point stands in for the missing next one.
				if (actualIndex == m_points.size() - 1) 
				{
					rv = m_points.get(actualIndex - 1);
				}
				else 
				{
					rv = m_points.get(actualIndex + 1);
				}
			}
			return rv; 
		}
		 
		public void blendPointBackWithNeighbors(tfePoint point) 
		{
			if (m_points.size() == 0) {
				return;
			}
			int actualIndex = m_points.indexOf(point);
			if (actualIndex == -1) {
				return;
			}

			tfePoint mine, minuss, pluss;

			mine   = point;
			minuss = getPrev(actualIndex);
			pluss  = getNext(actualIndex);
			// When both neighbors are the same point (an end point) the factor is 0 and the value
			// is copied; neighbors at 100 and 300 put a point at 150 at 0.25.
			double perc = pluss == minuss ? 0.0 : (mine.m_x - minuss.m_x) / (pluss.m_x - minuss.m_x);
			if (m_activeTF == 0) 
			{
				// Only the back transfer function is interpolated; the front values stay as
				// placed.
				mine.m_y2  = hdrcInterpolation.lerp(minuss.m_y2, pluss.m_y2, perc);
				mine.m_color2 = hdrcInterpolation.lerp(minuss.m_color2, pluss.m_color2, perc);
			}
			else {
				mine.m_y = hdrcInterpolation.lerp(minuss.m_y, pluss.m_y, perc);
				mine.m_color = hdrcInterpolation.lerp(minuss.m_color, pluss.m_color, perc);
			}
		}
		
		//===========================================================================
		public void blendPointWithNeighbors(tfePoint point, boolean both) 
		{
			if (m_points.size() == 0) {
				return;
			}
			int actualIndex = m_points.indexOf(point);
			if (actualIndex == -1) {
				return;
			}

			tfePoint mine, minuss, pluss;

			mine   = point;
			minuss = getPrev(actualIndex);
			pluss  = getNext(actualIndex);
			double perc = pluss == minuss ? 0.0 : (mine.m_x - minuss.m_x) / (pluss.m_x - minuss.m_x);

			// Blends the front color; with both set, the back color is blended too.
			if (m_activeTF == 0) {
				mine.m_color = hdrcInterpolation.lerp(minuss.m_color, pluss.m_color, perc);
			}
			else {
				mine.m_color2 = hdrcInterpolation.lerp(minuss.m_color2, pluss.m_color2, perc);
			}
			if (both) {
				if (m_activeTF == 0) {
					mine.m_color2 = hdrcInterpolation.lerp(minuss.m_color2, pluss.m_color2, perc);
				}
				else {
					mine.m_color = hdrcInterpolation.lerp(minuss.m_color, pluss.m_color, perc);
				}
			}
		}

		//===========================================================================
		protected int HUInRange(int x) 
		{
			return HUInRange(x, 0);
		}

		//===========================================================================
		protected int HUInRange(int x, int fudge) 
		{
			// Uses the first and last point as bounds, inclusive, widened by fudge: with 100 to
			// 300 and fudge 48, x 60 is in range and 40 is below it.
			if (m_points.size() == 0) 
			{
				return HU_RANGE_EMPTY;
			}

			tfePoint first = m_points.get(0);
			tfePoint last = m_points.get(m_points.size() - 1);

			if (first.m_x - fudge > x) 
			{
				return HU_LESS_THAN_RANGE;
			}
			if (last.m_x + fudge < x) 
			{
				return HU_GREATER_THAN_RANGE;
			}
			return HU_IN_RANGE;
		}

		//===========================================================================
		protected tfePoint findPoint(int mouseX, int mouseY) 
		{
			// Clicks on the scroller strip never hit a point.
			if (mouseY > m_height - SCROLLER_HEIGHT) 
			{
				return null;
			}
			tfePoint best     = null;
			double bestDist = Double.MAX_VALUE;
			// Builds a box of half a point size around the cursor in internal units; y is flipped,
			// so bottom holds the smaller y.
			int left = toHUX(mouseX - (m_pointSize >> 1));
			int right = toHUX(mouseX + (m_pointSize >> 1));
			int top = toHUY(mouseY - (m_pointSize >> 1));
			int bottom = toHUY(mouseY + (m_pointSize >> 1));
			Iterator<tfePoint> iter = m_points.iterator();
			while (iter.hasNext()) 
			{
				tfePoint point = iter.next();

				double pointY = hdrcTransferFunctionEditorCanvas.this.getFrontY(point);

				if (point.m_x >= left && point.m_x < right && 
						pointY >= bottom && pointY < top) 
				{
					// Among points in the box the nearest by distance in internal units wins,
					// using the front y.
					double dx = point.m_x                     - toHUX(mouseX);
					double dy = pointY - toHUY(mouseY);
					double dist = Math.sqrt(dx * dx + dy * dy);
					if (dist < bestDist) 
					{
						bestDist = dist;
						best     = point;
					}
				}
			} 
			return best;
		}

		//===========================================================================
		protected void deleteSelected() 
		{            
			// Clearing first means the entries below are committed as one undo step.
			m_deleteLog.clear();
			Vector<tfePoint> points = m_selected;
			if (m_selected.size() == 0) 
			{
				points = m_points;
			}

			// Removes from the front of the selection, or of the whole list when nothing is
			// selected, until it is empty.
			while (points.size() > 0) 
			{
				tfePoint point = points.remove(0);
				m_points.remove(point);
				m_deleteLog.add(new hdrcTFEUndoDeleteCreate(hdrcTransferFunctionEditorCanvas.this, m_groups.indexOf(this), point, false));
			}
			// A single remaining point is removed as well, so a group never keeps just one point.
			if (m_points.size() == 1) 
			{
				m_deleteLog.add(new hdrcTFEUndoDeleteCreate(hdrcTransferFunctionEditorCanvas.this, m_groups.indexOf(this), m_points.get(0), false));
				m_points.clear();
			}
			applyDeleteLog();
		}

		//===========================================================================
		protected void load(RENDER_RANGE_PARAMS rrp) 
		{
			m_points.clear();
			// Status 0 means enabled.
			m_bEnabled = rrp.Status == 0;
			COLORED_POINT[] buf = rrp.aPnt;
			// Reads iPnt points from aPnt, then gives them unique x values and sorts them.
			for (int q=0; q<rrp.iPnt; q++) 
			{
				tfePoint point = new tfePoint(this);
				point.load(buf[q]);
				addPoint(point);
			}
			ensurePointsAreUnique();
			sortPointsOnX();
		}

		//===========================================================================
		protected RENDER_RANGE_PARAMS getRenderRanges() 
		{
			RENDER_RANGE_PARAMS rrp = new RENDER_RANGE_PARAMS();
			rrp.iPnt = m_points.size();
			// Type 1 is written for every range this editor sends.
			rrp.Type = 1;
			rrp.Status = m_bEnabled ? 0 : 1;
			for (int q=0; q<m_points.size(); q++) 
			{
				tfePoint point = m_points.get(q);

				rrp.aPnt[q] = point.getColoredPoint();
			}        
			return rrp;
		}

		//===========================================================================
		private void makeXUnique(tfePoint newOne) 
		{
			boolean bFound;
			// Bumps x by 1 until no other point shares it, rescanning because a bump can hit
			// another point: with 100, 100 and 101 the first point goes to 101 and then 102.
			do 
			{
				bFound = false;
				Iterator<tfePoint> iter = m_points.iterator();
				while (iter.hasNext()) 
				{
					tfePoint point = iter.next();
					if (point != newOne && point.m_x == newOne.m_x) 
					{
						bFound = true;
						newOne.m_x += 1;
					}
				}
			} while (bFound);
		}

		//===========================================================================
		protected void addPoint(tfePoint p) 
		{
			// Appends without sorting and logs a create step; callers sort afterwards.
			m_points.add(p);
			m_deleteLog.add(new hdrcTFEUndoDeleteCreate(hdrcTransferFunctionEditorCanvas.this, m_groups.indexOf(this), p, true));
		}  

		//===========================================================================
		protected void ensurePointsAreUnique() 
		{
			Iterator<tfePoint> iter = m_points.iterator();
			while (iter.hasNext()) 
			{
				tfePoint point = iter.next();
				makeXUnique(point);
			}
		}

		//===========================================================================
		protected void sortPointsOnX() 
		{
			// Insertion sort into a new vector; equal x values keep their order because a point
			// goes before the first strictly greater one.
			Vector<tfePoint> sorted = new Vector<tfePoint>();

			Iterator<tfePoint> iter = m_points.iterator();
			while (iter.hasNext()) 
			{
				tfePoint p = iter.next();
				boolean bFound = false;
				for (int q=0; q<sorted.size(); q++) 
				{
					if (sorted.get(q).m_x > p.m_x) 
					{
						sorted.insertElementAt(p, q);
						bFound = true;
						break;
					}
				}
				if (!bFound) 
				{
					sorted.add(p);
				}
			}
			m_points = sorted;
		}

		//===========================================================================
        protected void paint(Graphics g, int xBase) 
        {
        	Iterator<tfePoint> iter = m_points.iterator();
        	if (!iter.hasNext()) 
        	{
        		return;
        	}
        	boolean bFirst = true;
        	int lastX = -1000000000;
        	int lastY = 0;
        	int lastY2 = 0;
        	tfePoint last = null;

        	Color cUse1;
        	Color cUse2;
        	// Enabled groups draw red curves, disabled ones black; the second color is the
        	// translucent back-curve version.
        	if (m_bEnabled) 
        	{
        		cUse1 = new Color(255, 0, 0, 255);
        		cUse2 = new Color(255, 0, 0, BACK_TRANS);
        	}
        	else 
        	{
        		cUse1 = new Color(0, 0, 0, 255);
        		cUse2 = new Color(0, 0, 0, BACK_TRANS);                
        	} 

        	while (iter.hasNext()) 
        	{
        		tfePoint point = iter.next();

        		int x = toPixelsX(point.m_x);
        		int y = toPixelsY(getFrontY(point));
        		int y2 = toPixelsY(getBackY(point));

        		// The first segment starts at the bottom edge, so the curve rises from zero at the
        		// first point.
        		if (bFirst) 
        		{
        			bFirst  = false;
        			lastX = x;
        			lastY = m_height;
        			lastY2 = m_height;
        		}
        		else 
        		{
        			// A color strip between consecutive points; with two transfer functions the
        			// first set fills the top half and the second the bottom half, whichever is
        			// active.
        			if (m_bMultiTF) {
        				fillGradientRect(g, lastX, 0, x - lastX, GRADIENT_HEIGHT/2, last.m_color, point.m_color);
        				fillGradientRect(g, lastX, GRADIENT_HEIGHT/2 + 1, x - lastX, GRADIENT_HEIGHT/2, last.m_color2, point.m_color2);
        			}
        			else {
        				fillGradientRect(g, lastX, 0, x - lastX, GRADIENT_HEIGHT, last.m_color, point.m_color);
        			}
        		}

        		// The back curve is drawn before the front curve, so the front one stays on top.
        		if (m_bMultiTF) {
            		g.setColor(cUse2);
            		g.drawLine(lastX, lastY2, x, y2);
        		}
        		g.setColor(cUse1);

                g.drawLine(lastX, lastY, x, y);
                last = point;
                lastX = x;
                lastY = y;
                lastY2 = y2;
        	}
            //vertical line down from the last point of the group
    		if (m_bMultiTF) {
        		g.setColor(cUse2);
        		g.drawLine(lastX, lastY2, lastX, m_height);
            }

            g.setColor(cUse1);            
            g.drawLine(lastX, lastY, lastX, m_height);

    		// Points are drawn after all lines so they sit on top, each back point before its
    		// front point.
    		iter = m_points.iterator();
    		while (iter.hasNext()) 
    		{
    			tfePoint current = iter.next();

    			int currentX = toPixelsX(current.m_x);
    			int currentY = toPixelsY(getFrontY(current));
    			int currentY2 = toPixelsY(getBackY(current));

    			if (m_bMultiTF) {
        			current.paint(g, currentX, currentY2, getBackColor(current), getBackLit(current));    				
    			}
    			current.paint(g, currentX, currentY, getFrontColor(current), getFrontLit(current));
    		}
    		
    		//paint highlight color
    		if (m_highlightedPoint != null) {
    			int currentX = toPixelsX(m_highlightedPoint.m_x);
    			int currentY = toPixelsY(getFrontY(m_highlightedPoint));
    			int currentY2 = toPixelsY(getBackY(m_highlightedPoint));
     			if (m_bMultiTF) {
    				m_highlightedPoint.paint(g, currentX, currentY2, getBackColor(m_highlightedPoint), getBackLit(m_highlightedPoint));    				
    			}
    			m_highlightedPoint.paint(g, currentX, currentY, getFrontColor(m_highlightedPoint), getFrontLit(m_highlightedPoint));
    		}
		}
	}

	//===========================================================================
	//===========================================================================
	//===========================================================================
	//===========================================================================
	class tfePointColors {

		/**
		 * Original colors of one point, kept at the same index as the point in
		 * m_pointsWithChangedColor.
		 */
		public Color m_color1;
		public Color m_color2;

		public tfePointColors(Color color, Color color2) {
			m_color1 = color;
			m_color2 = color2;
		}
	}

	//store information so we can come back if cancelled
	protected Vector<tfePoint> m_pointsWithChangedColor = new Vector<tfePoint>();
	/**
	 * Parallel to m_pointsWithChangedColor: entry i holds the colors of point i from before the
	 * chooser first changed it.
	 */
	protected Vector<tfePointColors> m_pointsOriginalColors = new Vector<tfePointColors>();
	protected boolean m_bIgnoreColorChanged = false; //for when we're just updating to match selection
	protected Vector<hdrcUndoable> m_colorUndos = new Vector<hdrcUndoable>(); //the session's steps, dropped on cancel

	//===========================================================================
	public void colorChanged(Color color) {
		// Ignores changes sent while the chooser is synced to the selection.
		if (m_bIgnoreColorChanged) {
			return;
		}

		//set the current point
		Iterator<tfePoint> iter = m_pActiveGroup.getSelectedHoverOrAll(m_lastMouseX, m_lastMouseY).iterator();
		Vector<hdrcUndoable> undoables = new Vector<hdrcUndoable>();
		while (iter.hasNext()) {
			tfePoint point = iter.next();
			// The first change to a point stores its original colors; later changes in the same
			// session keep that first pair.
			if (!m_pointsWithChangedColor.contains(point)) {
				m_pointsWithChangedColor.add(point);
				m_pointsOriginalColors.add(new tfePointColors(point.m_color, point.m_color2));
			}
			setColor(color, point, undoables);
		}        
		// Each chooser change becomes one undo step for all affected points, also remembered so a
		// cancel can remove it.
		hdrcMultiUndoable undo = new hdrcMultiUndoable(undoables, "Set Color(s)");
		m_undo.addUndoable(undo);
		m_colorUndos.add(undo);
		// Updates live only; the final render comes from accepted or cancelled.
		updateControl();
		repaint();
	}

	//change the points back.  don't put them on the undo stack, this is a temp action
	//===========================================================================
	@Override
	public void cancelled() {
		// Puts back the stored colors pair by pair, then pushes and renders.
		Iterator<tfePoint> iterPoints = m_pointsWithChangedColor.iterator();
		Iterator<tfePointColors> iterOrig = m_pointsOriginalColors.iterator();

		while (iterPoints.hasNext()) {
			tfePoint point = iterPoints.next();
			tfePointColors colors = iterOrig.next();
			point.m_color  = colors.m_color1;
			point.m_color2 = colors.m_color2;
		}
		updateControl();
		try {
			m_control.renderFinal();
		} catch (IOException e) {
		}
		repaint();
		// Removes this session's steps from the undo history, so a cancelled choice leaves no
		// trace.
		m_undo.getPast().removeAll(m_colorUndos);
		m_colorUndos.clear();
		// Resets the session so the next chooser starts empty.
		m_pointsWithChangedColor = new Vector<tfePoint>();
		m_pointsOriginalColors   = new Vector<tfePointColors>();
		m_colorChooser = null;
	}

	//===========================================================================
	@Override
	public void accepted(Color color) {
		try {
			// On accept the session's undo steps stay in history; only the final render and the
			// session reset are needed.
			m_control.renderFinal();
		} catch (IOException e) {
		}
		m_colorUndos.clear();
		m_pointsWithChangedColor = new Vector<tfePoint>();
		m_pointsOriginalColors   = new Vector<tfePointColors>();
		m_colorChooser = null;
	}        
}
