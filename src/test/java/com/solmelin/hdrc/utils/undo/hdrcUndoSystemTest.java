/*
 * Exercises hdrcUndoSystem's history: undo and redo order, descriptions, change-listener calls,
 * grouped steps, the redo history dropped by a new action, a size cap that trims the oldest
 * entries, clearing after an irreversible action, and exceptions on empty history. Step is a stub
 * that appends each undo and redo call to a shared list, so the order of calls can be asserted.
 */
package com.solmelin.hdrc.utils.undo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class hdrcUndoSystemTest {

	/** Records its undo/redo calls in a shared log. */
	static class Step implements hdrcUndoable {
		final String name;
		final int size;
		final List<String> log;

		Step(String name, int size, List<String> log) {
			this.name = name;
			this.size = size;
			this.log = log;
		}

		public void undo() {
			log.add("undo " + name);
		}

		public void redo() {
			log.add("redo " + name);
		}

		public int getSize() {
			return size;
		}

		public String getDescriptionString() {
			return name;
		}
	}

	@Test
	void undoRedoInOrderWithDescriptionsAndListener() {
		List<String> log = new ArrayList<>();
		// A one-element array lets the listener lambda increment a counter held in an effectively
		// final local.
		int[] told = { 0 };
		hdrcUndoSystem sys = new hdrcUndoSystem();
		sys.addChangeListener(() -> told[0]++);
		assertEquals(1, told[0]); // told at once on registration

		Step a = new Step("A", 1, log);
		Vector<hdrcUndoable> parts = new Vector<>();
		parts.add(new Step("B1", 2, log));
		parts.add(new Step("B2", 3, log));
		hdrcMultiUndoable group = new hdrcMultiUndoable(parts, "Group");
		parts.clear(); // the group keeps its own copy
		sys.addUndoable(a);
		sys.addUndoable(group);
		// One call at registration plus one for each of the two addUndoable calls.
		assertEquals(3, told[0]);
		assertEquals(5, group.getSize());
		// A (1) plus the group's B1 (2) and B2 (3).
		assertEquals(6, sys.getTotalSystemSize());
		assertFalse(sys.canRedo());
		assertEquals("Group", sys.getUndoDescString());

		assertSame(group, sys.undo());
		assertEquals(List.of("undo B2", "undo B1"), log); // parts undone last to first
		assertEquals("A", sys.getUndoDescString());
		assertEquals("Group", sys.getRedoDescString());
		assertSame(a, sys.undo());
		assertFalse(sys.canUndo());
		assertSame(a, sys.redo());
		assertEquals(List.of("undo B2", "undo B1", "undo A", "redo A"), log);
		// Three more listener calls: two undos and one redo.
		assertEquals(6, told[0]);

		// a new action drops the redo history
		sys.addUndoable(new Step("C", 1, log));
		assertFalse(sys.canRedo());
		assertEquals("C", sys.getUndoDescString());
		// The past now holds A and C; the group, which waited in the redo history, is gone.
		assertEquals(2, sys.getPast().size());
		assertSame(a, sys.getPast().get(0));
		assertEquals(7, told[0]);
	}

	@Test
	void maxSizeTrimsOldestAndEmptyHistoryThrows() {
		List<String> log = new ArrayList<>();
		hdrcUndoSystem sys = new hdrcUndoSystem();
		// A zero or negative limit is rejected.
		assertThrows(IllegalArgumentException.class, () -> sys.setMaxSize(0));
		assertThrows(IllegalArgumentException.class, () -> sys.setMaxSize(-2));
		sys.setMaxSize(10);
		Step first = new Step("1", 4, log);
		sys.addUndoable(first);
		sys.addUndoable(new Step("2", 4, log));
		sys.addUndoable(new Step("3", 4, log)); // 12 > 10: the oldest goes
		assertEquals(2, sys.getPast().size());
		assertFalse(sys.getPast().contains(first));
		assertEquals(8, sys.getTotalSystemSize());
		sys.addUndoable(new Step("4", 7, log)); // 15 > 10, and still 11 without the oldest: both go
		assertEquals(1, sys.getPast().size());
		assertEquals(7, sys.getTotalSystemSize());

		sys.undo();
		// Clears the redo entry left by the undo, so both directions become empty.
		sys.irreversibleActionHappened();
		assertFalse(sys.canUndo());
		assertFalse(sys.canRedo());
		assertThrows(EmptyStackException.class, sys::undo);
		assertThrows(EmptyStackException.class, sys::redo);
		assertThrows(EmptyStackException.class, sys::getUndoDescString);
	}
}
