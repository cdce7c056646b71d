/*
 * A static FIFO of {id, data} commands that are dispatched to script movies registered for each
 * id. process appends an end marker and drains only what sits before it, so commands posted during
 * dispatch wait for the next call. Two reserved ids free script heap slots; any other id runs
 * function 6 on each listening movie's engine. The command being dispatched stays at the head,
 * where getCurrentId, getParam, setParam and cancel act on it.
 */
package com.tordetix.cache2;

import com.tordetix.script.MovieInstance;
import com.tordetix.script.ScriptInterpreter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CommandQueue {

	private static Vector queue = new Vector();
	private static final Byte endMarker = new Byte((byte) 0);
	private static Hashtable listeners = new Hashtable();
	private static int cancelledId = -1;

	public static void process() {
		queue.addElement(endMarker);

		while (true) {
			Object head = queue.elementAt(0);

			if (head == endMarker) {
				break;
			}

			int[] command = (int[]) head;
			int commandId = command[0];

			// The two highest ids release script heap slots instead of notifying listeners
			if (commandId == Integer.MAX_VALUE) {
				// Only the low 16 bits of the data are used as the slot.
				ScriptInterpreter.freeSlot(command[1] & 0xffff);
			} else if (commandId == Integer.MAX_VALUE - 1) {
				// Here the data is a slot that holds an int[] of further slots; each listed slot
				// is freed first, then the slot that held the list.
				int slot = command[1];
				int[] slots = (int[]) ScriptInterpreter.getHeapObject(slot);

				for (int i = 0; i < slots.length; i++) {
					ScriptInterpreter.freeSlot(slots[i] & 0xffff);
				}

				ScriptInterpreter.freeSlot(slot & 0xffff);
			} else {
				Vector movies = (Vector) listeners.get(new Integer(commandId));

				if (movies != null) {
					// cancelledId is reset for each command, so a listener that calls cancel with
					// this id stops the remaining listeners. movieCount is read once, so a movie
					// added during dispatch runs only from the next command on.
					cancelledId = -1;
					int movieCount = movies.size();

					for (int i = 0; i < movieCount; ++i) {
						MovieInstance movie = (MovieInstance) movies.elementAt(i);

						if (commandId != cancelledId) {
							if (movie.engine != null) {
								movie.engine.runFunction(6);
							}
						} else {
							cancelledId = -1;
							break;
						}
					}
				}
			}

			// The head is dropped only after dispatch, so getCurrentId, getParam and setParam see
			// the command being dispatched. A listener's cancel may already have removed it.
			queue.removeElement(head);
		}

		// This is the end marker appended at the start.
		queue.removeElementAt(0);
	}

	public static void cancel(int id) {
		// cancelledId is set even when no queued command has this id, and only the first queued
		// match is removed.
		cancelledId = id;

		for (int i = 0; i < queue.size(); ++i) {
			if (queue.elementAt(i) != endMarker && ((int[]) queue.elementAt(i))[0] == id) {
				queue.removeElementAt(i);
				break;
			}
		}
	}

	public static void post(int commandId, int data) {
		queue.addElement(new int[] { commandId, data });
	}

	public static void addListener(int commandId, MovieInstance movie) {
		Vector movies = (Vector) listeners.get(new Integer(commandId));

		if (movies == null) {
			movies = new Vector();
			listeners.put(new Integer(commandId), movies);
		}

		// There is no duplicate check, so a movie added twice runs twice for each command.
		movies.addElement(movie);
	}

	public static void removeListenerFromAll(MovieInstance movie) {
		for (Enumeration e = listeners.keys(); e.hasMoreElements();) {
			removeListener(((Integer) e.nextElement()).intValue(), movie);
		}
	}

	public static void removeListener(int commandId, MovieInstance movie) {
		Vector movies = (Vector) listeners.get(new Integer(commandId));

		if (movies != null) {
			// Only the most recently added occurrence is removed, and an emptied list stays in the
			// table.
			for (int i = movies.size() - 1; i >= 0; --i) {
				if (movies.elementAt(i) == movie) {
					movies.removeElementAt(i);
					break;
				}
			}

		}
	}

	public static int getCurrentId() {
		// 123456789 is returned when the head is empty or is the end marker.
		return hasPending() ? ((int[]) queue.elementAt(0))[0] : 123456789;
	}

	public static int getParam() {
		return hasPending() ? ((int[]) queue.elementAt(0))[1] : 0;
	}

	public static void setParam(int value) {
		if (hasPending()) {
			((int[]) queue.elementAt(0))[1] = value;
		}
	}

	private static boolean hasPending() {
		return (queue.size() > 0) && (queue.elementAt(0) != endMarker);
	}

	public static void clear() {
		listeners.clear();
		queue.removeAllElements();
	}
}
