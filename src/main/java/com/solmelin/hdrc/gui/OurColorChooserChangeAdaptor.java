package com.solmelin.hdrc.gui;

import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listener that is called when the color selection is changed in the color chooser.
 */
class OurColorChooserChangeAdaptor implements ChangeListener
{
	hdrcColorChooserEvents m_listener;
	JColorChooser m_chooser;

	/** Constructor */
	public OurColorChooserChangeAdaptor(JColorChooser chooser, hdrcColorChooserEvents listener)
	{
		m_listener = listener;
		m_chooser = chooser;
	}

	@Override
  public void stateChanged(ChangeEvent e)
	{
		// Fires on every change of the selection model, so intermediate colors reach the listener
		// while the user is still choosing.
		m_listener.colorChanged(m_chooser.getSelectionModel().getSelectedColor());
	}
}
