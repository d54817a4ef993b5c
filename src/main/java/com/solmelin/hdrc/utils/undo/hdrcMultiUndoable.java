package com.solmelin.hdrc.utils.undo;

import java.util.Vector;

/**
 * Groups several undoables into a single history step. redo() runs the parts from first to last
 * and undo() from last to first.
 */
public class hdrcMultiUndoable implements hdrcUndoable
{
	private hdrcUndoable[] m_undos;
	String m_desc;
	/**
	 * The array is kept as passed, not copied.
	 */
	public hdrcMultiUndoable(hdrcUndoable[] undos, String desc)
	{
		m_undos = undos;
		m_desc = desc;
	}
	
	/**
	 * The vector is copied into a new array, so later changes to the vector do not affect this
	 * group.
	 */
	public hdrcMultiUndoable(Vector<hdrcUndoable> multiUndo, String desc)
	{
		m_undos = new hdrcUndoable[multiUndo.size()];
		for(int i = 0; i < multiUndo.size(); i++)
			m_undos[i] = multiUndo.get(i);
		m_desc = desc;
	}
	
	@Override
	public void undo() 
	{
		for(int i = m_undos.length - 1; i >= 0; i--)
			m_undos[i].undo();
	}
	
	@Override
	public void redo() 
	{
		for(int i = 0; i < m_undos.length; i++)
			m_undos[i].redo();
	}
	
	public hdrcUndoable[] getUndos()
	{
		return m_undos;
	}
	
	/**
	 * The size is the sum of the parts' sizes.
	 */
	@Override
	public int getSize() 
	{
		int size = 0;
		for(int i = 0; i < m_undos.length; i++)
		{
			size += m_undos[i].getSize();
		}	

		return size;
	}
	
	@Override
	public String getDescriptionString() 
	{
		return m_desc;
	}

}
