package com.solmelin.hdrc.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;

/**
 * Event listener for when the cancel button is pressed on the color chooser dialog
 */
class OurColorChooserCancelledAdaptor implements ActionListener
{
	hdrcColorChooserEvents m_listener;
	JColorChooser m_chooser;

	/** Constructor */
	public OurColorChooserCancelledAdaptor(JColorChooser chooser, hdrcColorChooserEvents listener)
	{
		m_listener = listener;
		m_chooser = chooser;
	}

	@Override
  public void actionPerformed(ActionEvent e)
	{
		// Cancel carries no color; the chooser's current selection is not passed on.
		m_listener.cancelled();
	}
}
