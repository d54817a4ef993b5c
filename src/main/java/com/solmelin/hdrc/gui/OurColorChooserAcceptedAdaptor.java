package com.solmelin.hdrc.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;

/**
 * Event listener for when the OK button is pressed on the color chooser dialog
 */
class OurColorChooserAcceptedAdaptor implements ActionListener
{
	hdrcColorChooserEvents m_listener;
	JColorChooser m_chooser;

	/** Constructor */
	public OurColorChooserAcceptedAdaptor(JColorChooser chooser, hdrcColorChooserEvents listener)
	{
		m_listener = listener;
		m_chooser = chooser;
	}

	@Override
  public void actionPerformed(ActionEvent e)
	{
		// Reads the chooser's color at the moment OK is pressed, so the listener gets the final
		// choice rather than the initial one.
		m_listener.accepted(m_chooser.getSelectionModel().getSelectedColor());
	}
}
