package com.solmelin.hdrc;

import java.awt.event.MouseEvent;

/** This is used to try to determine if a mouse up / down event is either a normal single
 * click of a double click (where the user presses really fast and uncharacteristically does
 * not do a drag). This will also be able to detect whether a potential double click is 
 * actually not going to be a double click. (In that case you may want to do the single click 
 * sooner; not all apps need to know when a single click is complete for sure).
 * <p>
 *	To use this: <br>
 *		1. You create and keep an instance for every viewer. <br>
 *		2. All mouse down and mouse up events are given to this. <br> 
 */
public class ClickDetector
{
	/**
	 * These limits apply per axis, in pixels and milliseconds. A 4 px move on x still counts as a
	 * click; a 5 px move does not.
	 */
	public static int g_clickVariance = 4;
	public static int g_clickDelay = 500;
	
	MouseEvent m_prevDown, m_prevUp, m_curDown, m_curUp;
	long m_prevDownTime, m_prevUpTime, m_curDownTime, m_curUpTime;
	
	public void mouseDown(MouseEvent e)
	{
		// The current pair must shift to prev before e is stored. isDoubleClick compares the
		// previous release with this press.
		m_prevDown = m_curDown;
		m_prevUp = m_curUp;
		m_prevDownTime = m_curDownTime;
		m_prevUpTime = m_curUpTime;
		m_curDown = e;
		m_curDownTime = System.currentTimeMillis();
	}
	
	public void mouseUp(MouseEvent e)
	{
		m_curUp = e;
		m_curUpTime = System.currentTimeMillis();
	}

	/** This mouse down event might become a double click. The user can then decide if she
	 * should draw a line or option something else where the double click might occur. This 
	 * should be done *before* a call to mouseDown() for this mouse event.
	 */
	public boolean isPotentiallyDoubleClick(MouseEvent e)
	{
		// Once mouseDown(e) has run, m_curDown is e itself and the distance test would compare e
		// with itself. That is why this must be called first.
		if (m_curDown == null  ||  m_curUp == null)
			return false;
		
		int nvariance = g_clickVariance;
		if (Math.abs(m_curDown.getX()-e.getX()) > nvariance  ||
			Math.abs(m_curDown.getY()-e.getY()) > nvariance)
			return false;
		
		// Time is counted from the previous press, not its release.
		long ndelta = System.currentTimeMillis()-m_curDownTime;
		return ndelta <= g_clickDelay;
	}

	/** This is a single click; this should only be determined once the mouse up occurs */
	public boolean isSingleClick()
	{
		if (m_curDown == null  ||  m_curUp == null)
			return false;
		
		int nvariance = g_clickVariance;
		if (Math.abs(m_curDown.getX()-m_curUp.getX()) > nvariance  ||
			Math.abs(m_curDown.getY()-m_curUp.getY()) > nvariance)
			return false;
		
		// Only distance is checked here. A long hold without moving is still a single click.
		return true;
	}

	/** This is a double click; this should only be determined once the mouse up occurs. Note
	 *  that this will only fire if the mouse moved very little and the multiple clicks
	 *  were short periods of time (thus no dragging will match this description). By properly
	 *  combining these with isPotentiallyDoubleClick() and isSingleClick() the user may pick
	 *  up single clicks immediately or wait until an event wasn't a double click.
	 */
	public boolean isDoubleClick()
	{
		if (m_curDown == null  ||  m_prevUp == null)
			return false;
		
		int nvariance = g_clickVariance;
		if (Math.abs(m_curDown.getX()-m_curUp.getX()) > nvariance  ||
			Math.abs(m_curDown.getY()-m_curUp.getY()) > nvariance  || 
			Math.abs(m_curDown.getX()-m_prevUp.getX()) > nvariance  || 
			Math.abs(m_curDown.getY()-m_prevUp.getY()) > nvariance  ||
			Math.abs(m_prevUp.getX()-m_prevDown.getX()) > nvariance  || 
			Math.abs(m_prevUp.getY()-m_prevDown.getY()) > nvariance)
			return false;
		
		// Both clicks must fit in one window. With 500 ms, the span from the first press to the
		// second release must be at most 500 ms.
		long ndelta = m_curUpTime-m_prevDownTime;
		return ndelta <= g_clickDelay;
	}
	
}
