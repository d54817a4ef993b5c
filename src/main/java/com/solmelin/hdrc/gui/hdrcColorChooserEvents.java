package com.solmelin.hdrc.gui;

import java.awt.Color;

/**
 * Events of the colour dialog made by hdrcColorChooserPanel.
 */
public interface hdrcColorChooserEvents {
	public void colorChanged(Color color);

	public void accepted(Color color);

	public void cancelled();
}
