package com.solmelin.hdrc.utils.undo;

/**
 * One step of an hdrcUndoSystem history.
 */
public interface hdrcUndoable
{
	public void undo();

	public void redo();

	public int getSize();

	public String getDescriptionString();
}
