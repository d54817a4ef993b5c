package com.solmelin.hdrc;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/** This represents the state of the left, middle, and right mouse buttons. For mouse events
 * this can be for the button pressing the event or a combination of the buttons being down. This
 * also has the info for ctrl, alt, and shift (they work the same as mouse buttons here). 
 */
public class ButtonInfo
{

    /** These are set if the OS is the OS that appears in the variable name */
    public static boolean OS_WINDOWS = false, OS_LINUX = false, OS_MAC = false;

    /**
     * The OS is read once at class load. Anything that is neither mac nor windows counts as Linux,
     * so exactly one flag ends up true.
     */
    static
    {
    	String osname = System.getProperty("os.name").toLowerCase();

        if (osname.startsWith("mac"))
        	OS_MAC = true;
        else if (osname.startsWith("windows"))
        	OS_WINDOWS = true;
 	   else
 		   OS_LINUX = true;	
 	}
    
    
    /** This is derived in the constructor and contains the basic button down info */
    public boolean m_bLeftDown, m_bMiddleDown, m_bRightDown, m_bCtrlDown, m_bAltDown, m_bShiftDown;

    /** This is derived in the constructor and contains the current event's button being pressed (or 
     * released, or clicked, depending how the event viewer want to interpret it) */
    public boolean m_bLeftModified, m_bMiddleModified, m_bRightModified, m_bCtrlModified,
    	m_bAltModified, m_bShiftModified;
    
	public ButtonInfo(MouseEvent event)
	{
		int nmod = event.getModifiersEx();
		init(nmod);
		
		// getButton() is NOBUTTON for moves and drags, so all three modified flags stay false for
		// those events.
		int nbutton = event.getButton();
		m_bLeftModified = nbutton == MouseEvent.BUTTON1;
		m_bMiddleModified = nbutton == MouseEvent.BUTTON2;
		m_bRightModified = nbutton == MouseEvent.BUTTON3;
		
		// on the Mac a ctrl + left click acts as a right click
		if (OS_MAC  &&  m_bLeftModified  &&  ((nmod & InputEvent.CTRL_DOWN_MASK) != 0))
		{
			m_bRightModified = true;
			m_bLeftModified = false;
		}
	}

	public ButtonInfo(KeyEvent event)
	{
		int nmod = event.getModifiersEx();
		init(nmod);

		// On the Mac the meta key plays the ctrl role here, matching init(), where the Mac
		// ctrl-down flag comes from META_DOWN_MASK.
		if (OS_MAC)
			m_bCtrlModified = event.getKeyCode() == KeyEvent.VK_META;
		else
			m_bCtrlModified = event.getKeyCode() == KeyEvent.VK_CONTROL;
		
		m_bAltModified = event.getKeyCode() == KeyEvent.VK_ALT;
		m_bShiftModified = event.getKeyCode() == KeyEvent.VK_SHIFT;
	}
	
	private void init(int nmod)
	{
		m_bLeftDown = (nmod & InputEvent.BUTTON1_DOWN_MASK) != 0;
		m_bMiddleDown = (nmod & InputEvent.BUTTON2_DOWN_MASK) != 0;
		m_bRightDown = (nmod & InputEvent.BUTTON3_DOWN_MASK) != 0;
		
		if (OS_MAC)
		{
			m_bCtrlDown = (nmod & InputEvent.META_DOWN_MASK) != 0;
			
			// This mirrors the constructor: ctrl plus left held on the Mac is reported as right
			// down, so the down flags and the modified flags agree.
			if (m_bLeftDown  &&  ((nmod & InputEvent.CTRL_DOWN_MASK) != 0))
			{
				m_bLeftDown = false;
				m_bRightDown = true;
			}
		}
		else
			m_bCtrlDown = (nmod & InputEvent.CTRL_DOWN_MASK) != 0;
		
		m_bAltDown = (nmod & InputEvent.ALT_DOWN_MASK) != 0;
		m_bShiftDown = (nmod & InputEvent.SHIFT_DOWN_MASK) != 0;
	}

}
