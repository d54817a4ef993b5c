package com.solmelin.hdrc.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * Provides a simple interface for constructing a color chooser panel.
 */
public class hdrcColorChooserPanel
{
	/**
	 * Creates a color chooser, shows it in a non-modal dialog and forwards its events to the callbacks.
	 */
	public static JColorChooser createChooseColorPanel(Component parent, String title, Color initialColor, hdrcColorChooserEvents callbacks)
	{
		// The chooser is returned so the caller can read or set its color while the dialog stays
		// open.
		JColorChooser chooser = new JColorChooser(initialColor);
		// The look and feel must supply at least three default panels; only the first three are
		// kept, with the second shown first.
		AbstractColorChooserPanel[] choosers = chooser.getChooserPanels();
		// get default choosers and reorder
		chooser.setChooserPanels(new AbstractColorChooserPanel[] { choosers[1], choosers[0], choosers[2] });

		// set up listeners
		OurColorChooserChangeAdaptor changeAdaptor = new OurColorChooserChangeAdaptor(chooser, callbacks);
		OurColorChooserAcceptedAdaptor okAdaptor = new OurColorChooserAcceptedAdaptor(chooser, callbacks);
		OurColorChooserCancelledAdaptor cancelAdaptor = new OurColorChooserCancelledAdaptor(chooser, callbacks);

		// add listeners
		chooser.getSelectionModel().addChangeListener(changeAdaptor);
		// Non-modal, so setVisible returns at once and every result arrives later through the
		// callbacks.
		JDialog dialog = JColorChooser.createDialog(parent, title, false, chooser, okAdaptor, cancelAdaptor);
		dialog.setVisible(true);
		return chooser;
	}
}
