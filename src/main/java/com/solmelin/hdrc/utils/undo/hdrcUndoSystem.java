/*
 * Keeps two stacks of steps: m_past holds steps that can be undone and m_future holds undone steps
 * that can be redone. undo() and redo() move the top step from one stack to the other, calling its
 * undo or redo on the way. addUndoable starts a new branch by clearing m_future. Every change to
 * the stacks, except through getPast and getFuture, calls each listener's undoStateChanged().
 */
package com.solmelin.hdrc.utils.undo;

import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

public class hdrcUndoSystem 
{
	private Stack<hdrcUndoable> m_past;
	private Stack<hdrcUndoable> m_future;
	private Vector<hdrcUndoChangeListener> m_changeListeners;
	
	//a max size of -1 means unlimited
	private int m_maxSize;
	
	public hdrcUndoSystem()
	{
		m_past = new Stack<hdrcUndoable>();
		m_future = new Stack<hdrcUndoable>();
		m_changeListeners = new Vector<hdrcUndoChangeListener>();
		m_maxSize = -1;
	}
	
	/**
	 * Accepts -1 (no limit) or any positive value, and throws for 0 or anything below -1. The new
	 * cap is not applied here; it takes effect at the next addUndoable.
	 */
	public void setMaxSize(int maxSize)
	{
		if(maxSize < -1 || maxSize == 0)
		{
			throw new IllegalArgumentException("Illegal max size");
		}
		m_maxSize = maxSize;
	}
	
	public boolean canUndo()
	{
		return !m_past.empty();
	}
	
	public boolean canRedo()
	{
		return !m_future.empty();
	}
	
	
	/**
	 * The new listener is notified at once, along with the others, so it can read the current
	 * canUndo and canRedo state.
	 */
	public void addChangeListener(hdrcUndoChangeListener listener)
	{
		m_changeListeners.add(listener);
		notifyListeners();
	}
	
	public void removeChangeListener(hdrcUndoChangeListener listener)
	{
		m_changeListeners.remove(listener);
	}
	
	private void notifyListeners()
	{
		Iterator<hdrcUndoChangeListener> iter = m_changeListeners.iterator();
		while(iter.hasNext())
		{
			hdrcUndoChangeListener listener = iter.next();
			listener.undoStateChanged();
		}
	}
	
	public void addUndoable(hdrcUndoable undo)
	{
		// The redo stack is cleared before the size check, so only past items count toward the
		// cap. The loop removes index 0, the oldest step, until the total fits or the stack is
		// empty. For example, with a max of 10 and past sizes 4 and 4, adding a step of size 5
		// removes the first 4, leaving 4 + 5 = 9.
		clearRedo();
		m_past.push(undo);	
	
		//add the size of this new item, and existing items, to verify the new item does
		//not push the total above the max size supported. if so, pop the bottom items
		//until the total fits
		while(m_maxSize != -1 && getTotalSystemSize() > m_maxSize && !m_past.empty())
			m_past.remove(0);	
		
		notifyListeners();
	}
		
	private void clearRedo()
	{
		m_future.clear();
	}
	
	private void clearUndo()
	{
		m_past.clear();
	}
	
	public void irreversibleActionHappened()
	{
		clearUndo();
		clearRedo();
		notifyListeners();
	}
	
	/**
	 * Pops without checking. On an empty stack, Stack.pop throws EmptyStackException, so callers
	 * test canUndo first; redo and the two description getters need the same check.
	 */
	public hdrcUndoable undo()
	{
		hdrcUndoable current = m_past.pop();
		current.undo();
		m_future.push(current);
		notifyListeners();
		return current;
	}
	
	public hdrcUndoable redo()
	{
		hdrcUndoable current = m_future.pop();
		current.redo();
		m_past.push(current);
		notifyListeners();
		return current;
	}
	
	public String getUndoDescString()
	{
		return m_past.peek().getDescriptionString();
	}
	
	public String getRedoDescString()
	{
		return m_future.peek().getDescriptionString();
	}
	
	private int getUndoableStackSize(Stack<hdrcUndoable> stack)
	{
		int size = 0;
		Iterator<hdrcUndoable> iter = stack.iterator();
		while(iter.hasNext())
		{
			hdrcUndoable undo = iter.next();
			size += undo.getSize();
		}
	    return size;
	}
	
	/**
	 * Hands out the live stack itself, so changes made through it bypass the listeners.
	 */
	public Vector<hdrcUndoable> getPast()
	{
		return m_past;
	}
	
	public Vector<hdrcUndoable> getFuture()
	{
		return m_future;
	}
	
	public int getTotalSystemSize()
	{
		return getUndoableStackSize(m_past) + getUndoableStackSize(m_future);
		
	}

}
