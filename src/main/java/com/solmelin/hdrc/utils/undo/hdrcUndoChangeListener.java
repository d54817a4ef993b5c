package com.solmelin.hdrc.utils.undo;

/**
 * Told when an hdrcUndoSystem history changes.
 */
public interface hdrcUndoChangeListener
{
	public void undoStateChanged();
}
