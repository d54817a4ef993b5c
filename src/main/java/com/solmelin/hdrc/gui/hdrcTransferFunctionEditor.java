package com.solmelin.hdrc.gui;

import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Implements a transfer function editing control
 */
public class hdrcTransferFunctionEditor extends JPanel	implements ActionListener, hdrcDefines
{
	private static final long	serialVersionUID	= -8224781470341108842L;
	/**
	 * The canvas is given this editor before the constructor body has run.
	 */
	private hdrcTransferFunctionEditorCanvas m_canvas = new hdrcTransferFunctionEditorCanvas(this);
	private BorderLayout borderLayout1 = new BorderLayout();
	private JPanel jPanel1 = new JPanel();
	private JCheckBox m_btnLockX = new JCheckBox();
	private JCheckBox m_btnLockY = new JCheckBox();
	private JCheckBox m_btnTFInMIP = new JCheckBox();
	private JPanel jPanel2 = new JPanel();
	private BorderLayout borderLayout2 = new BorderLayout();

	protected JLabel m_lblStatus = new JLabel();
	JLabel m_lblLockX = new JLabel();
	JLabel m_lblLockY = new JLabel();
	JComboBox m_cmbTFSelect = new JComboBox();
	JComboBox m_cmbTFSelect8 = new JComboBox();
	/**
	 * Starts false, so the first setRenderControl always places a TF selector in the panel.
	 */
	private boolean m_bMultiTF = false;
  private int m_numTFs;
	JLabel m_lblLighting = new JLabel();
  JCheckBox m_chkLighting = new JCheckBox();
  /**
   * Set while the lighting box is updated from the canvas, so actionPerformed does not send that
   * change back.
   */
  private boolean m_bUpdating = false;

	/**
	 * Creates an editor with two transfer functions.
	 */
	public hdrcTransferFunctionEditor()
	{
	  // Two TFs and no source editor.
	  this(null, 2);
	}
	
  public hdrcTransferFunctionEditor(int numTFs)
  {
    this(null, numTFs);
  }

  /**
   * Creates an editor for the given number of transfer functions, copying the
   * canvas state from another editor if one is given.
   */
	public hdrcTransferFunctionEditor(hdrcTransferFunctionEditor other, int numTFs)
	{
	  // Must be set before jbInit, which reads it to decide whether the TF in MIP box is shown.
	  m_numTFs = numTFs;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			// A layout failure is only printed; construction carries on.
			e.printStackTrace();
		}

		// This selector always holds two entries, whatever numTFs is.
		m_cmbTFSelect.addItem("TF 1");
		m_cmbTFSelect.addItem("TF 2");
		// Selected before the listener is added, so no action reaches the canvas during
		// construction.
		m_cmbTFSelect.setSelectedIndex(0);
		m_cmbTFSelect.addActionListener(this);
		m_cmbTFSelect.updateUI();

		for (int i = 0; i < numTFs; i++)
		{
		  m_cmbTFSelect8.addItem("TF " + (i + 1));
		}

		m_cmbTFSelect8.setSelectedIndex(0);
		m_cmbTFSelect8.addActionListener(this);
		m_cmbTFSelect8.updateUI();

		m_canvas.setFocusable(true);
		// Key listeners on the editor and its check boxes let keystrokes reach the canvas even
		// when one of those has focus.
		this.addKeyListener(m_canvas);
		m_btnLockX.addKeyListener(m_canvas);
		m_btnLockY.addKeyListener(m_canvas);
		m_btnTFInMIP.addKeyListener(m_canvas);

		m_btnLockX.addActionListener(this);
		m_btnLockY.addActionListener(this);
    m_chkLighting.addActionListener(this);
		m_btnTFInMIP.addActionListener(this);
		
		if (other != null)
		{
			// Done before the lock boxes are set, so they show the copied canvas state.
			m_canvas.initFrom(other.getCanvas());
			m_btnTFInMIP.setSelected(other.m_btnTFInMIP.isSelected());
		}

		m_btnLockX.setSelected(m_canvas.m_bLockX);
		m_btnLockY.setSelected(m_canvas.m_bLockY);

		// Relative paths, resolved against the working directory.
		ImageIcon lockIcon = new ImageIcon("images/lock.gif");
		m_lblLockX.setIcon(lockIcon);
		m_lblLockY.setIcon(lockIcon);

		ImageIcon bulbIcon = new ImageIcon("images/bulb.gif");
		m_lblLighting.setIcon(bulbIcon);
	}
	
	// ===================================================================================
	//                                  Simple Tasks
	// ===================================================================================

	/**
	 * Get a reference to the canvas that draws this editor.
	 */
	protected hdrcTransferFunctionEditorCanvas getCanvas()
	{
		return m_canvas;
	}
	
	/**
	 * Specifies icons to use instead of the default scroll bar arrows.
	 */
	public void setScrollIcons(String upIcon, String downIcon)
	{
		m_canvas.setScrollIcons(upIcon, downIcon);
	}
	
	/**
	 * Get the current active TF (0 to 7 for 8 TF system, 0 or 1 for older systems)
	 */
	public int getActiveTF()
	{
	  // Eight or more TFs use the larger selector; below that, the two-entry one.
	  if (m_numTFs >= 8)
	  {
	    return m_cmbTFSelect8.getSelectedIndex();
	  }
	  
	  return m_cmbTFSelect.getSelectedIndex();
	}
	

  /**
   * Set the current active TF (0 to 7 for 8 TF system, 0 or 1 for older systems)
   */
  public void setActiveTF(int tf)
  {
    // Selecting an index fires an action event, which passes the new TF on to the canvas.
    if (m_numTFs >= 8)
    {
      m_cmbTFSelect8.setSelectedIndex(tf);
    }
    else
    {
      m_cmbTFSelect.setSelectedIndex(tf);
    }
  }
  
  // called from the canvas to ourselves...
  protected void selectionChanged(boolean bEnabledLighting)
  {
    m_bUpdating = true;
    m_chkLighting.setSelected(bEnabledLighting);
    m_bUpdating = false;
  }

	// ===================================================================================
	//                                  Event handler
	// ===================================================================================

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_btnLockX)
		{
			m_canvas.m_bLockX = m_btnLockX.isSelected();
		}
		else if (e.getSource() == m_btnLockY)
		{
			m_canvas.m_bLockY = m_btnLockY.isSelected();
		}
		else if (e.getSource() == m_cmbTFSelect)
		{
			m_canvas.setActiveTF(m_cmbTFSelect.getSelectedIndex());
		}
    else if (e.getSource() == m_cmbTFSelect8)
    {
      m_canvas.setActiveTF(m_cmbTFSelect8.getSelectedIndex());
    }
    else if (e.getSource() == m_chkLighting)
    {
      // Ignored while selectionChanged sets the box itself.
      if (!m_bUpdating)
      {
        m_canvas.setSelectedLighting(m_chkLighting.isSelected());
      }
    }
		else if (e.getSource() == m_btnTFInMIP)
		{
			hdrcRenderControl rc = m_canvas.getControl();
			RENDER_PARAMS rend = new RENDER_PARAMS();
			rend.Mask = 0;
			// Only flag bit 512 (0x200) is in FlagsMask; it is set or cleared to match the box.
			rend.FlagsMask = RF_THICK_MODES_USE_TRANSFER_FUNCTION;
			rend.Flags = m_btnTFInMIP.isSelected() ? RF_THICK_MODES_USE_TRANSFER_FUNCTION : 0;
			
			try
			{
	      rc.setRenderParams(rend);
	      // Attaching the same control again reads the cached flags back into the check box and
	      // repaints.
	      setRenderControl(rc, m_bMultiTF, m_numTFs);
			}
			catch (IOException e1)
			{
				// A failed update is printed; the check box shows the flag the control holds.
				e1.printStackTrace();
				RENDER_PARAMS rp = rc.getRenderParamsCached();
				m_btnTFInMIP.setSelected((rp.FlagsMask & rp.Flags & RF_THICK_MODES_USE_TRANSFER_FUNCTION) != 0);
			}
		}
	}


	/**
	 * Attach a new render control to this editor.
	 */
	public void setRenderControl(hdrcRenderControl rc, boolean bMultiTF) throws IOException
	{
	  // Uses the number of TFs the editor was built for.
	  setRenderControl(rc, bMultiTF, m_numTFs);
	}
	

  /**
   * Attach a new render control to this editor.
   */
	public void setRenderControl(hdrcRenderControl rc, boolean bMultiTF, int numTFs) throws IOException
	{
	  // Because of this, the canvas gets two-TF multi mode only below 8 TFs, and the selector
	  // block below runs only on the first attach.
	  bMultiTF = true; // multi-TF is always enabled
	  
		// attach the new control
		m_canvas.setRenderControl(rc, bMultiTF && numTFs < 8, numTFs);
		
		// activate selection controls, if required
		if (m_bMultiTF != bMultiTF)
		{
			// Both are removed first so only one selector is ever in the panel; removing one that
			// is not there does nothing.
			jPanel2.remove(m_cmbTFSelect);
      jPanel2.remove(m_cmbTFSelect8);
			
			if (bMultiTF)
			{
        // Below eight TFs the two-entry selector is used, as getActiveTF reads it; eight or more
        // use the larger one.
        if (numTFs < 8)
        {
          jPanel2.add(m_cmbTFSelect);
          // Selecting the current index again fires an action event, which pushes the active TF
          // into the newly attached canvas.
          m_cmbTFSelect.setSelectedIndex(m_cmbTFSelect.getSelectedIndex());
        }
        else
        {
          jPanel2.add(m_cmbTFSelect8);
          m_cmbTFSelect8.setSelectedIndex(m_cmbTFSelect8.getSelectedIndex());
        }
			}
		}

		// read new TF in MIP flag
		RENDER_PARAMS rp = rc.getRenderParamsCached();
		// The bit counts as set only when present in both FlagsMask and Flags.
		boolean bTFInMIP = (rp.FlagsMask & rp.Flags & RF_THICK_MODES_USE_TRANSFER_FUNCTION) != 0;
		// setSelected fires no action event, so this does not loop back into actionPerformed.
		if (m_btnTFInMIP.isSelected() != bTFInMIP)
		{
			m_btnTFInMIP.setSelected(bTFInMIP);
		}

		// update state
		m_bMultiTF = bMultiTF;
		m_canvas.repaint();
	}
	
	/**
	 * Attach an undo object for undoing and redoing editor operations.
	 */
	public void setUndoSystem(hdrcUndoSystem undoSystem)
	{
		m_canvas.setUndoSystem(undoSystem);
	}
	
	// ==========================================================================================
  //                                  Visible only functions
	// ==========================================================================================
	
	public void setHistogram(int[] histogram)
	{
		m_canvas.setHistogram(histogram);
	}
	
	/**
	 * Default designer initialisation method
	 */
  private void jbInit() throws Exception
	{
		this.setLayout(borderLayout1);
		jPanel1.setLayout(borderLayout2);
		m_lblStatus.setHorizontalAlignment(SwingConstants.RIGHT);
		m_lblStatus.setText("");
		m_lblLockX.setIconTextGap(1);
		m_lblLockX.setText("X");
		m_btnTFInMIP.setText("TF in MIP");
		m_lblLockY.setIconTextGap(1);
		m_lblLockY.setText("Y");
		
		m_btnLockX.setMargin(new Insets(2, 2, 2, 0));
		m_btnLockY.setMargin(new Insets(2, 2, 2, 0));
		m_btnTFInMIP.setMargin(new Insets(2, 2, 2, 0));
    m_chkLighting.setMargin(new Insets(2, 2, 2, 0));
    m_chkLighting.setText("");

		this.add(m_canvas, BorderLayout.CENTER);
		jPanel1.add(jPanel2, BorderLayout.WEST);
		jPanel2.add(m_btnLockX, null);
		this.add(jPanel1, BorderLayout.SOUTH);
		jPanel1.add(m_lblStatus, BorderLayout.CENTER);
		jPanel2.add(m_lblLockX, null);
		jPanel2.add(m_btnLockY, null);
		jPanel2.add(m_lblLockY, null);

    jPanel2.add(m_chkLighting, null);
    jPanel2.add(m_lblLighting, null);

		// Shown only with eight or more TFs, which relies on m_numTFs being set before jbInit
		// runs.
		if (m_numTFs >= 8)
		{
			jPanel2.add(m_btnTFInMIP, null);
		}
		
		m_btnLockX.setToolTipText("Disallow movement along the horizontal (X) axis");
		m_btnLockY.setToolTipText("Disallow movement along the vertical (Y) axis");
    m_chkLighting.setToolTipText("Toggle lighting for selected control points");
		m_btnTFInMIP.setToolTipText("Use transfer functions in adaptive MIP/MinIP modes");
		m_cmbTFSelect.setToolTipText("Selects which transfer function is currently active for modification");
		m_cmbTFSelect8.setToolTipText("Selects which transfer function is currently active for modification");
	}
}
