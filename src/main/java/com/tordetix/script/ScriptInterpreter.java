/*
 * Runs compiled script modules on an int operand stack. parseModule reads a module image into
 * literal, function, export and import tables, and linkImports resolves each import by name
 * through a shared static registry. run, callExport and runFunction enter callFunction, which
 * builds the entry frame and hands control to execute's instruction loop. Every interpreter shares
 * one static heap that holds script arrays and host objects, reached through int handles that pack
 * a slot, a kind and a generation. The expected order is load, registerModule for every imported
 * module, then linkImports, before any call; finish suspends a run, and function 3 resumes it
 * after setResumeValue.
 */
package com.tordetix.script;

import com.tordetix.cache.ResourceCache;
import com.tordetix.cache2.ScriptSession;
import com.tordetix.droid.atlas.TextureCache;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.util.ByteReader;
import com.tordetix.util.MathUtil;
import com.tordetix.util.PacketSender;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.game.ui.GameView;

public abstract class ScriptInterpreter {
	/**
	 * Shared object store, indexed by the low 16 bits of a handle. Slots below slotCount form the
	 * ring that addHeapObject fills, and slots at or above it are handed out from the free list by
	 * allocSlot.
	 */
	protected static Object[] heapValues;
	/**
	 * Next-link per slot for the circular free list, whose sentinel is slot slotCount-1. An
	 * allocated slot holds 0 here, and releaseHandle relies on that to avoid freeing a slot twice.
	 */
	protected static short[] freeLinks;
	/**
	 * Sentinel node of the free list; its link is the next slot allocSlot hands out.
	 */
	protected static int freeHead;
	/**
	 * Last node of the free list; freeSlot appends after it.
	 */
	protected static int freeTail;
	/**
	 * Generation byte per slot, bumped on each store and copied into bits 21-28 of the handle so
	 * stale handles can be recognised.
	 */
	protected static byte[] refCounts;
	/**
	 * Ring cursor for addHeapObject.
	 */
	protected static int nextSlot;
	/**
	 * Ring size. It must be a power of two because nextSlot wraps with & (slotCount - 1): with 32
	 * the cursor goes from 31 back to 0.
	 */
	protected static int slotCount;
	/**
	 * Byte length of each opcode with its operands, added to pc after any instruction that does
	 * not set pc itself. The switches (44, 45) have 0 because they move pc themselves.
	 */
	public static final byte[] opLengths = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			5, 6, 6, 0, 0, 1, 1, 1, 2, 2, 2, 2, 5, 6, 6, 5, 5, 2, 0, 0, 0, 3, 3,
			3, 4, 1, 1, 5, 2, 2, 2, 2, 0, 0, 2, 0, 0, 1, 1, 5, 3, 2, 1, 1, 2, 1,
			3, 1, 1, 5, 5, 3, 0, 13, 9, 3, 6, 6, 9, 6, 7, 5, 5 };
	/**
	 * Net change to stackTop after each opcode. Binary ops have -1 because the result overwrites
	 * the left operand and the right one is dropped: ADD with stackTop 5 writes slot 4 and leaves
	 * stackTop at 4.
	 */
	public static final byte[] stackDeltas = { 0, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, 0, 1, 1, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1, 1,
			-1, 1, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, -2, 0, -2, -1, -1, 0, 0,
			0, 0, -2, 1, 1, 1, -1, -3, 0, -1, 1, -1, -3, 1, -1, 1, 0, 3, 2, 2,
			2, 2, 0, 1, 2, -1, 0 };
	/**
	 * Registry keyed by moduleName, which linkImports uses to resolve imports.
	 */
	private static Hashtable modulesByName = new Hashtable();
	/**
	 * Guards the static heap arrays and the free list across all interpreters.
	 */
	protected static Object heapLock = new Object();
	/**
	 * Imported module names in import order; linkImports places atom i at linkedModules[i + 1].
	 */
	protected String[] atoms;
	/**
	 * Index 0 is this interpreter, followed by its imports. Module bits in method ids and function
	 * references index this array.
	 */
	protected ScriptInterpreter[] linkedModules;
	/**
	 * Set by finish; when execute sees it before an instruction it saves the state and stops.
	 */
	protected boolean yieldRequested;
	/**
	 * Suspended execution as [frameBase, currentModule, pc, currentFunction, callDepth,
	 * stack[0..stackTop]].
	 */
	protected int[] savedState;
	/**
	 * Index into functionTable (currentFunction * 3), not into code.
	 */
	protected int codeOffset;
	/**
	 * Set by setResumeValue so the next call to function 3 restores savedState.
	 */
	protected boolean resumePending;
	/**
	 * Blocks re-entry into callFunction while a call is executing.
	 */
	protected boolean running;
	/**
	 * One bit per heap slot, set for slots that copyHandle registered; reset frees every marked
	 * slot.
	 */
	protected byte[] liveMarks;
	public String moduleName;
	/**
	 * Mode 0 gives the module its own stack and adds the export count to localBase; other modes
	 * replace localBase with it.
	 */
	protected short loadMode;
	/**
	 * Compared with bits 16-30 of a literal handle to find which module's literals it names.
	 */
	protected short moduleId;
	protected int[] globals;
	/**
	 * One array holding every frame: arguments, then locals, then four linkage words (caller
	 * frameBase, module, function, return pc).
	 */
	protected int[] stack;
	/**
	 * Index of the top value; -1 means empty.
	 */
	protected int stackTop;
	/**
	 * Index of the current frame's first argument; local operands are offsets from it.
	 */
	protected int frameBase;
	/**
	 * Index into linkedModules of the module whose code is running.
	 */
	protected int currentModule;
	/**
	 * 0 inside the entry function, where a return instruction leaves execute instead of popping a
	 * frame.
	 */
	protected int callDepth;
	protected int pc;
	protected int currentFunction;
	/**
	 * Strings from the literal segment, reached through handles with bit 31 set.
	 */
	protected String[] literals;
	protected byte[] code;
	/**
	 * Three ints per function: (argCount << 16 | localSlots), code start and code end.
	 */
	protected int[] functionTable;
	protected Hashtable exports;
	/**
	 * Above 0 the export and atom sections are read by parseModule.
	 */
	public byte formatVersion = 0;
	/**
	 * Starts at 5; parseModule adds or assigns the export count depending on loadMode.
	 */
	protected int localBase = 5;
	/**
	 * Scratch buffer for native-call arguments, reused by every call; entries beyond the current
	 * argCount keep earlier values.
	 */
	protected int[] callArgs = new int[20];

	/**
	 * Resource names mapped to loaded resources; reset releases their textures.
	 */
	protected Hashtable ownedResources = new Hashtable();
	public Object owner;
	protected byte ownerKind;

	protected ScriptInterpreter(Object owner) {
		this.owner = owner;
		// ownerKind 2 turns on mirroring of global writes to the server for a script session.
		if (owner instanceof ScriptSession) {
			this.ownerKind = 2;
		}
	}

	/**
	 * Puts the object in the next ring slot, overwriting whatever was there, so the handle is only
	 * good until slotCount more objects are added. A null object gets handle 0, which resolveValue
	 * maps back to null. The heap must already exist.
	 */
	public static int addHeapObject(Object object) {
		synchronized (heapLock) {
			if (object == null) {
				return 0;
			}
			heapValues[nextSlot] = object;
			int slot = nextSlot;
			// With slotCount 32, slot 31 is followed by slot 0.
			nextSlot = (nextSlot + 1) & (slotCount - 1);
			return bumpRefCount(slot) | encodeTypeBits(object, slot);
		}
	}

	// Tags a heap slot with the kind of array stored in it.
	private static int encodeTypeBits(Object object, int slot) {
		// Primitive array kinds go in bits 16-19 (0 boolean through 3 int). Any Object[], String[]
		// included, gets bit 30, and any other object gets kind 4.
		if ((object instanceof boolean[])) {
			return slot;
		}
		if ((object instanceof byte[])) {
			return 0x10000 | slot;
		}
		if ((object instanceof short[])) {
			return 0x20000 | slot;
		}
		if ((object instanceof int[])) {
			return 0x30000 | slot;
		}
		if ((object instanceof Object[])) {
			return 0x40000000 | slot;
		}
		return 0x40000 | slot;
	}

	/**
	 * Element store through a handle. For Object arrays the value is first resolved to the object
	 * it refers to; primitive kinds narrow the int, and kind 4 stores nothing. A bad index or cast
	 * throws, and callFunction catches it.
	 */
	private void storeElement(int arrayHandle, int index, int value) {
		Object container = heapValues[0xFFFF & arrayHandle];
		if ((0x40000000 & arrayHandle) != 0) {
			((Object[]) container)[index] = resolveValue(value);
		} else {
			switch ((arrayHandle >> 16) & 0xF) {
			case 0:
				((boolean[]) container)[index] = value != 0;
				break;
			case 1:
				((byte[]) container)[index] = (byte) value;
				break;
			case 2:
				((short[]) container)[index] = (short) value;
				break;
			case 3:
				((int[]) container)[index] = value;
			}
		}
	}

	/**
	 * A later module with the same name replaces the earlier one; it must be registered before an
	 * importing module calls linkImports.
	 */
	public static void registerModule(ScriptInterpreter module) {
		modulesByName.put(module.moduleName, module);
	}

	// Runs bytecode until the current function ends, returns to the top level or a yield is requested.
	private void execute(boolean noYield) {
		// Local copies of the running module's tables; every call and return that changes module
		// reloads them, together with funcEnd.
		int[] func = linkedModules[currentModule].functionTable;
		byte[] bytecode = linkedModules[currentModule].code;
		int funcEnd = func[codeOffset + 2];
		// Reaching the end of the current function's code stops the loop whatever callDepth is.
		while (pc < funcEnd) {
			// The check comes before the fetch, so the saved pc is the next instruction still to
			// run, and a resume continues there.
			if ((!noYield) && (yieldRequested)) {
				savedState = saveState();
				break;
			}
			byte instr = bytecode[pc];
			switch (instr) {
			// Ops 1-11 take the right operand from stackTop and the left from below it, writing
			// the result over the left. A division or remainder by zero throws
			// ArithmeticException, which callFunction catches.
			case 1:
				stack[stackTop - 1] += stack[stackTop];
				break;
			case 2:
				stack[stackTop - 1] -= stack[stackTop];
				break;
			case 3:
				stack[stackTop - 1] *= stack[stackTop];
				break;
			case 4:
				stack[stackTop - 1] /= stack[stackTop];
				break;
			case 5:
				stack[stackTop - 1] %= stack[stackTop];
				break;
			case 6:
				// Logical ops yield 0 or 1 rather than the operands' values.
				stack[stackTop - 1] = ((stack[(stackTop - 1)] != 0) && (stack[stackTop] != 0)) ? 1 : 0;
				break;
			case 7:
				stack[stackTop - 1] = ((stack[(stackTop - 1)] == 0) && (stack[stackTop] == 0)) ? 0 : 1;
				break;
			case 8:
				stack[stackTop - 1] &= stack[stackTop];
				break;
			case 9:
				stack[stackTop - 1] |= stack[stackTop];
				break;
			case 10:
				stack[stackTop - 1] <<= stack[stackTop];
				break;
			case 11:
				stack[stackTop - 1] >>= stack[stackTop];
				break;
			case 12:
				// Global operand: the 0x3C bits of its first byte pick an entry in the running
				// module's import table (0 means the module itself), and the operand masked to its
				// low 26 bits is the slot.
				if ((bytecode[(pc + 1)] & 0x3C) == 0) {
					linkedModules[currentModule].globals[MathUtil.readInt(bytecode, pc + 1)] += 1;
				} else {
					linkedModules[currentModule].linkedModules[((bytecode[(pc + 1)] >> 2) & 0xF)].globals[(MathUtil
							.readInt(bytecode, pc + 1) & 0x3FFFFFF)] += 1;
				}
				// With a session owner, every global write is mirrored as the raw operand plus the
				// new value.
				if (ownerKind == 2) {
					if ((bytecode[(pc + 1)] & 0x3C) == 0) {
						PacketSender.sendTriple(((ScriptSession) owner).session,
								ByteReader.readInt(bytecode, pc + 1),
								linkedModules[currentModule].globals[ByteReader.readInt(bytecode, pc + 1)]);
					} else {
						PacketSender
								.sendTriple(
										((ScriptSession) owner).session,
										ByteReader.readInt(bytecode, pc + 1),
										linkedModules[currentModule].linkedModules[((bytecode[(pc + 1)] >> 2) & 0xF)].globals[(MathUtil
												.readInt(bytecode, pc + 1) & 0x3FFFFFF)]);
					}
				}
				break;
			case 13:
				if ((bytecode[(pc + 1)] & 0x3C) == 0) {
					// Pushes the global plus a signed immediate byte without changing the global:
					// global 7 with byte -1 pushes 6.
					stack[(stackTop + 1)] = (linkedModules[currentModule].globals[MathUtil.readInt(bytecode, pc + 1)] + bytecode[(pc + 5)]);
				} else {
					stack[(stackTop + 1)] = (linkedModules[currentModule].linkedModules[((bytecode[(pc + 1)] >> 2) & 0xF)].globals[(MathUtil
							.readInt(bytecode, pc + 1) & 0x3FFFFFF)] + bytecode[(pc + 5)]);
				}
				break;
			case 14:
				if ((bytecode[(pc + 1)] & 0x3C) == 0) {
					stack[(stackTop + 1)] = (linkedModules[currentModule].globals[MathUtil.readInt(bytecode, pc + 1)] - bytecode[(pc + 5)]);
				} else {
					stack[(stackTop + 1)] = (linkedModules[currentModule].linkedModules[((bytecode[(pc + 1)] >> 2) & 0xF)].globals[(MathUtil
							.readInt(bytecode, pc + 1) & 0x3FFFFFF)] - bytecode[(pc + 5)]);
				}
				break;
			case 17:
				// Comparisons 17-19 compare signed ints and leave 0 or 1.
				stack[stackTop - 1] = (stack[(stackTop - 1)] == stack[stackTop]) ? 1 : 0;
				break;
			case 18:
				stack[stackTop - 1] = (stack[(stackTop - 1)] > stack[stackTop]) ? 1 : 0;
				break;
			case 19:
				stack[stackTop - 1] = (stack[(stackTop - 1)] < stack[stackTop]) ? 1 : 0;
				break;
			case 20:
				// Ops 20-23 compare the top with a signed immediate byte in place, so an operand
				// byte of 0xFF compares as -1.
				stack[stackTop] = (stack[stackTop] == bytecode[(pc + 1)]) ? 1 : 0;
				break;
			case 21:
				stack[stackTop] = (stack[stackTop] > bytecode[(pc + 1)]) ? 1 : 0;
				break;
			case 22:
				stack[stackTop] = (stack[stackTop] < bytecode[(pc + 1)]) ? 1 : 0;
				break;
			case 23:
				stack[stackTop] = (stack[stackTop] == bytecode[(pc + 1)]) ? 0 : 1;
				break;
			case 24:
				// Increments a local in place; the stack does not move.
				stack[frameBase + MathUtil.readInt(bytecode, pc + 1)] += 1;
				break;
			case 25:
				stack[(stackTop + 1)] = (stack[(frameBase + MathUtil.readInt(bytecode, pc + 1))] + bytecode[(pc + 5)]);
				break;
			case 26:
				stack[(stackTop + 1)] = (stack[(frameBase + MathUtil.readInt(bytecode, pc + 1))] - bytecode[(pc + 5)]);
				break;
			case 27:
				stack[(stackTop + 1)] = stack[(frameBase + MathUtil.readInt(bytecode, pc + 1))];
				break;
			case 28:
				stack[(frameBase + MathUtil.readInt(bytecode, pc + 1))] = stack[stackTop];
				break;
			case 29:
				// Pushes the value n places below the top; n = 0 duplicates the top.
				stack[(stackTop + 1)] = stack[(stackTop - bytecode[(pc + 1)])];
				break;
			case 33:
				// The unsigned 16-bit offset counts from the current function's code start, so a
				// jump stays inside that function. continue skips the length and delta update.
				pc = (func[(codeOffset + 1)] + (MathUtil.readShort(bytecode, pc + 1) & 0xFFFF));
				continue;
			case 34:
				// The condition is popped on both paths: by hand when the jump is taken, since
				// continue skips stackDeltas, and by the -1 delta when it falls through.
				if (stack[stackTop] != 0) {
					pc = (func[(codeOffset + 1)] + (MathUtil
							.readShort(bytecode, pc + 1) & 0xFFFF));
					stackTop -= 1;
					continue;
				}
				break;
			case 35:
				if (stack[stackTop] == 0) {
					pc = (func[(codeOffset + 1)] + (MathUtil
							.readShort(bytecode, pc + 1) & 0xFFFF));
					stackTop -= 1;
					continue;
				}
				break;
			case 36:
			case 46:
				// Op 36 takes the target from a 2-byte operand, and op 46 pops a function
				// reference made by op 63. Bits 12-15 are the module and the low 12 bits the
				// function.
				int argCount = bytecode[(pc + 1)] & 0xFF;
				int targetFunc;
				if (instr == 36) {
					targetFunc = (MathUtil.readShort(bytecode, pc + 2) & 0xFFFF);
				} else {
					targetFunc = (stack[stackTop] & 0xFFFF);
					stackTop -= 1;
				}
				int targetModule;
				if ((0xF000 & targetFunc) != 0) {
					int moduleIndex = (0xF000 & targetFunc) >> 12;
					ScriptInterpreter importedModule;
					// Module bits in op 36 index the running module's own import table, so they
					// are rebased onto this interpreter's linkedModules by matching the same
					// instance. With no match the index is used as it stands.
					if ((currentModule != 0) && (instr == 36)) {
						importedModule = linkedModules[currentModule].linkedModules[moduleIndex];
						for (targetModule = 0; targetModule < linkedModules.length; targetModule++) {
							if (importedModule == linkedModules[targetModule]) {
								moduleIndex = targetModule;
								break;
							}
						}
					}
					targetModule = moduleIndex;
					func = linkedModules[targetModule].functionTable;
					bytecode = linkedModules[targetModule].code;
					targetFunc &= 4095;
				} else if (instr == 36) {
					targetModule = currentModule;
				} else {
					targetModule = 0;
					func = linkedModules[targetModule].functionTable;
					bytecode = linkedModules[targetModule].code;
				}
				// The pushed arguments become the callee frame's first slots. With stackTop 9, 2
				// args and 3 locals: frameBase 8, locals 10-12 zeroed, linkage 13-16, and stackTop
				// ends at 16.
				int newFrameBase = stackTop - argCount + 1;
				// This local count shadows the static heap field of the same name.
				int slotCount = 0xFFFF & func[(targetFunc * 3)];
				for (int i = stackTop + 1; i <= stackTop + slotCount; i++) {
					stack[i] = 0;
				}
				stackTop += slotCount;
				stack[(stackTop + 1)] = frameBase;
				stack[(stackTop + 2)] = currentModule;
				stack[(stackTop + 3)] = currentFunction;
				// The return pc skips the whole call instruction: 4 bytes for op 36, 2 for op 46.
				if (instr == 36) {
					stack[(stackTop + 4)] = (pc + 4);
				} else {
					stack[(stackTop + 4)] = (pc + 2);
				}
				stackTop += 4;
				frameBase = newFrameBase;
				currentModule = targetModule;
				callDepth += 1;
				currentFunction = targetFunc;
				codeOffset = (currentFunction * 3);
				pc = func[codeOffset + 1];
				funcEnd = func[(codeOffset + 2)];
				continue;
			case 37:
				// A return at depth 0 leaves execute with the stack as it is.
				if (callDepth == 0) {
					return;
				}
				// Linkage is read from the top down; setting stackTop below the callee's frameBase
				// drops its arguments, locals and linkage.
				pc = stack[stackTop];
				currentFunction = stack[(stackTop - 1)];
				currentModule = stack[(stackTop - 2)];
				func = linkedModules[currentModule].functionTable;
				bytecode = linkedModules[currentModule].code;
				callDepth -= 1;
				int calleeFrameBase = frameBase;
				frameBase = stack[(stackTop - 3)];
				stackTop = (calleeFrameBase - 1);
				codeOffset = (currentFunction * 3);
				funcEnd = (func[codeOffset + 2]);
				continue;
			case 38:
				if (callDepth == 0) {
					return;
				}
				// The return value sits above the linkage, so the linkage is one slot deeper. The
				// value lands in the callee's frameBase slot: with frameBase 8 it ends at 8 with
				// stackTop 8.
				int returnVal = stack[stackTop];
				pc = stack[(stackTop - 1)];
				currentFunction = stack[(stackTop - 2)];
				currentModule = stack[(stackTop - 3)];
				func = linkedModules[currentModule].functionTable;
				bytecode = linkedModules[currentModule].code;
				int resultSlot = frameBase;
				frameBase = stack[(stackTop - 4)];
				callDepth -= 1;
				stackTop = resultSlot;
				stack[stackTop] = returnVal;
				codeOffset = (currentFunction * 3);
				funcEnd = (func[codeOffset + 2]);
				continue;
			case 45:
				// Sparse switch: binary search over sorted (key, offset) entries
				short tableSize = MathUtil.readShort(bytecode, pc + 3);
				// Layout: default offset at pc+1, entry count at pc+3, key size keySize (1, 2,
				// otherwise 4) at pc+5, then entries of keySize key bytes plus a 2-byte offset. With
				// keySize=2 and 4 entries, tableLength = 6 + 4*4 = 22. Keys must be ascending for the
				// binary search.
				byte keySize = bytecode[(pc + 5)];
				int switchValue = stack[stackTop];
				int tableLength = 6 + (keySize + 2) * tableSize;
				int tableStart = pc + 6;
				int high = tableSize - 1;
				int low = 0;
				short target;
				// Running out of entries leaves target at -1, which selects the default below.
				while (true) {
					if (low > high) {
						target = -1;
						break;
					}
					// Parsed as (low + high) >> 1 because + binds tighter than >>.
					int mid = low + high >> 1;
					int key = 0;
					int entry = tableStart + mid * (keySize + 2);
					if (keySize == 1) {
						key = bytecode[entry];
					} else if (keySize == 2) {
						key = MathUtil.readShort(bytecode, entry);
					} else {
						key = MathUtil.readInt(bytecode, entry);
					}
					if (key == switchValue) {
						// The branch offset follows the key bytes of its entry.
						target = MathUtil.readShort(bytecode, entry + keySize);
						break;
					}
					if (key < switchValue) {
						low = mid + 1;
					} else {
						high = mid - 1;
					}
				}
				// Offsets are read signed, so any negative value falls back to the default. Adding
				// tableLength afterwards means offsets are counted from the end of the table.
				if (target >= 0) {
					pc = (pc + target);
				} else {
					pc = pc + (MathUtil.readShort(bytecode, pc + 1) & 0xFFFF);
				}
				pc += tableLength;
				break;
			case 44:
				// Dense table: default offset at pc+1, min at pc+3, max at pc+7, then one unsigned
				// 2-byte offset per key from pc+11. With min=3 and max=5, tableLength = 11 + 3*2 = 17.
				// An entry of 0xFFFF means the default.
				int min = MathUtil.readInt(bytecode, pc + 3);
				int max = MathUtil.readInt(bytecode, pc + 7);
				switchValue = stack[stackTop];
				tableLength = 11 + (max - min + 1) * 2;
				// Values outside min..max take the default; with min 3, value 4 reads its entry at
				// pc + 13.
				if ((switchValue < min) || (switchValue > max)) {
					pc = pc + (MathUtil.readShort(bytecode, pc + 1) & 0xFFFF);
				} else {
					int switchOffset = MathUtil
							.readShort(bytecode, pc + 11 + (switchValue - min) * 2) & 0xFFFF;
					if (switchOffset == 65535) {
						pc = pc + (MathUtil.readShort(bytecode, pc + 1) & 0xFFFF);
					} else {
						pc = pc + switchOffset;
					}
				}
				// Both switches have an opLengths entry of 0 and a delta of -1, so only this
				// addition moves pc past the table, and the switch value is popped.
				pc += tableLength;
				break;
			case 70:
				// Native call whose result goes to a local (at frameBase plus the operand at pc +
				// 5) when the flag byte is 1. Arguments are popped, and an exception from
				// invokeImport is swallowed and leaves the result at 0.
				short funcHandle = MathUtil.readShort(bytecode, pc + 1);
				argCount = bytecode[(pc + 3)] & 0xFF;
				byte resultTarget = bytecode[(pc + 4)];
				// Arguments are copied in push order, so callArgs[0] is the deepest one.
				System.arraycopy(stack, stackTop - argCount + 1, callArgs, 0,
						argCount);
				stackTop -= argCount;
				int funcResult = 0;
				try {
					funcResult = invokeImport(funcHandle, callArgs);
				} catch (Throwable ignored) {
				}
				if (resultTarget == 1) {
					stack[(frameBase + MathUtil.readInt(bytecode, pc + 5))] = funcResult;
				}
				break;
			case 39:
				// Like op 70, but the result is pushed when the flag byte is 1.
				funcHandle = MathUtil.readShort(bytecode, pc + 1);
				argCount = bytecode[(pc + 3)] & 0xFF;
				boolean returnsValue = bytecode[(pc + 4)] == 1;
				System.arraycopy(stack, stackTop - argCount + 1, callArgs, 0,
						argCount);
				stackTop -= argCount;
				funcResult = 0;
				try {
					funcResult = invokeImport(funcHandle, callArgs);
				} catch (Throwable ignored) {
				}
				if (returnsValue) {
					stack[(stackTop + 1)] = funcResult;
					stackTop += 1;
				}
				break;
			case 40:
				// Element load with an immediate index; for an Object array the result is an
				// element handle, not the element.
				stack[stackTop] = loadElement(stack[stackTop], bytecode[(pc + 1)]);
				break;
			case 41:
				storeElement(stack[stackTop], bytecode[(pc + 1)],
						stack[(stackTop - 1)]);
				break;
			case 42:
				// The resolved object must be an int[]; any other kind throws ClassCastException,
				// which callFunction catches.
				int[] targetArray = (int[]) resolveValue(stack[stackTop]);
				stack[stackTop] = targetArray[bytecode[(pc + 1)]];
				break;
			case 43:
				targetArray = (int[]) resolveValue(stack[stackTop]);
				// The index is masked to its low 30 bits.
				targetArray[(bytecode[(pc + 1)] & 0x3FFFFFFF)] = stack[(stackTop - 1)];
				break;
			case 49:
				// Ops 49 and 50 reach a variable through a handle in getGlobal/setGlobal format;
				// op 50 pops the handle and the value.
				stack[stackTop] = getGlobal(stack[stackTop]);
				break;
			case 50:
				setGlobal(stack[stackTop], stack[(stackTop - 1)]);
				break;
			case 51:
				// Ops 51-53 push a 4-byte, 2-byte or 1-byte immediate; the byte is sign-extended.
				stack[(stackTop + 1)] = MathUtil.readInt(bytecode, pc + 1);
				break;
			case 52:
				stack[(stackTop + 1)] = MathUtil.readShort(bytecode, pc + 1);
				break;
			case 53:
				stack[(stackTop + 1)] = bytecode[(pc + 1)];
				break;
			case 54:
				// Dynamic index: pops the index and replaces the array handle below it with the
				// element.
				stack[(stackTop - 1)] = loadElement(stack[(stackTop - 1)], stack[stackTop]);
				break;
			case 55:
				storeElement(stack[(stackTop - 1)], stack[stackTop],
						stack[(stackTop - 2)]);
				break;
			case 56:
				// Allocates a new array from the free list, not the ring, so it lasts until op 57
				// frees it. An int array (type 3) first stored in slot 40 gets 0x30000 | 40 | 1 <<
				// 21 = 0x230028; types 4 and above get bit 30.
				byte elementType = bytecode[(pc + 1)];
				int arrayLength = stack[stackTop];
				int arraySlot = allocSlot();
				switch (elementType) {
				case 0:
					heapValues[arraySlot] = new boolean[arrayLength];
					break;
				case 1:
					heapValues[arraySlot] = new byte[arrayLength];
					break;
				case 2:
					heapValues[arraySlot] = new short[arrayLength];
					break;
				case 3:
					heapValues[arraySlot] = new int[arrayLength];
					break;
				case 11:
					heapValues[arraySlot] = new String[arrayLength];
					break;
				default:
					heapValues[arraySlot] = new Object[arrayLength];
					break;
				}
				int arrayRefBits = bumpRefCount(arraySlot);
				stack[stackTop] = elementType < 4 ? elementType << 16 | arraySlot | arrayRefBits
						: 0x40000000 | arraySlot | arrayRefBits;
				break;
			case 57:
				// releaseHandle ignores ring, literal, element and stale handles; the slot is
				// zeroed and popped either way.
				releaseHandle(stack[stackTop]);
				stack[stackTop] = 0;
				break;
			case 58:
				// Pushes a ring-backed int array whose size is the 16-bit operand.
				stack[(stackTop + 1)] = addHeapObject(new int[MathUtil.readShort(bytecode, pc + 1)]);
				break;
			case 59:
				targetArray = (int[]) resolveValue(stack[(stackTop - 1)]);
				stack[(stackTop - 1)] = targetArray[(stack[stackTop] & 0x3FFFFFFF)];
				break;
			case 60:
				targetArray = (int[]) resolveValue(stack[(stackTop - 1)]);
				targetArray[(stack[stackTop] & 0x3FFFFFFF)] = stack[(stackTop - 2)];
				break;
			case 61:
				// Pushes a global using the same operand layout as op 12.
				if ((bytecode[(pc + 1)] & 0x3C) == 0) {
					stack[(stackTop + 1)] = linkedModules[currentModule].globals[MathUtil.readInt(bytecode, pc + 1)];
				} else {
					stack[(stackTop + 1)] = linkedModules[currentModule].linkedModules[((bytecode[(pc + 1)] >> 2) & 0xF)].globals[(MathUtil
							.readInt(bytecode, pc + 1) & 0x3FFFFFF)];
				}
				break;
			case 62:
				if ((bytecode[(pc + 1)] & 0x3C) == 0) {
					linkedModules[currentModule].globals[MathUtil.readInt(bytecode, pc + 1)] = stack[stackTop];
				} else {
					linkedModules[currentModule].linkedModules[((bytecode[(pc + 1)] >> 2) & 0xF)].globals[(MathUtil
							.readInt(bytecode, pc + 1) & 0x3FFFFFF)] = stack[stackTop];
				}
				// Mirrors the raw operand and the stored value; the value is then popped.
				if (ownerKind == 2) {
					PacketSender.sendTriple(((ScriptSession) owner).session,
							MathUtil.readInt(bytecode, pc + 1), stack[stackTop]);
				}
				break;
			case 63:
				// Function reference: rebase the module index onto this interpreter's module table
				short funcRef = MathUtil.readShort(bytecode, pc + 1);
				if (currentModule != 0) {
					int refModule = (0xF000 & funcRef) >> 12;
					ScriptInterpreter refTarget = linkedModules[currentModule].linkedModules[refModule];
					int resolved = 0;
					while (resolved < linkedModules.length && refTarget != linkedModules[resolved]) {
						resolved++;
					}
					// A module missing from this interpreter's table keeps its original index.
					if (resolved >= linkedModules.length) {
						resolved = refModule;
					}
					// Reference rebuilt with the rebased module: import found at index 3, function
					// 5, gives 0x3005.
					funcRef = (short) (resolved << 12 | funcRef & 0xFFF);
				}
				stack[(stackTop + 1)] = funcRef;
				break;
			case 65:
				// Ops 65-69 push two or three values from locals or immediates in one instruction.
				stack[(stackTop + 1)] = stack[(frameBase + MathUtil.readInt(bytecode, pc + 1))];
				stack[(stackTop + 2)] = stack[(frameBase + MathUtil.readInt(bytecode, pc + 5))];
				stack[(stackTop + 3)] = stack[(frameBase + MathUtil.readInt(bytecode, pc + 9))];
				break;
			case 66:
				stack[(stackTop + 1)] = stack[(frameBase + MathUtil.readInt(bytecode, pc + 1))];
				stack[(stackTop + 2)] = stack[(frameBase + MathUtil.readInt(bytecode, pc + 5))];
				break;
			case 67:
				stack[(stackTop + 1)] = bytecode[(pc + 1)];
				stack[(stackTop + 2)] = bytecode[(pc + 2)];
				break;
			case 68:
				stack[(stackTop + 1)] = bytecode[(pc + 1)];
				stack[(stackTop + 2)] = stack[(frameBase + MathUtil.readInt(bytecode, pc + 2))];
				break;
			case 69:
				stack[(stackTop + 1)] = stack[(frameBase + MathUtil.readInt(bytecode, pc + 1))];
				stack[(stackTop + 2)] = bytecode[(pc + 5)];
				break;
			case 71:
				// Int-array element read through an array handle held in a local, with an
				// immediate index.
				targetArray = (int[]) resolveValue(stack[(frameBase + MathUtil.readInt(bytecode, pc + 1))]);
				stack[(stackTop + 1)] = targetArray[bytecode[(pc + 5)]];
				break;
			case 72:
				stack[(stackTop + 1)] = bytecode[(pc + 1)];
				targetArray = (int[]) resolveValue(stack[(frameBase + MathUtil.readInt(bytecode, pc + 2))]);
				stack[(stackTop + 2)] = targetArray[bytecode[(pc + 6)]];
				break;
			case 73:
				// The index is the top plus a local; the index is popped and the array handle
				// below it is replaced by the element.
				int elementIndex = stack[stackTop] + stack[(frameBase + MathUtil.readInt(bytecode, pc + 1))];
				stack[(stackTop - 1)] = loadElement(stack[(stackTop - 1)], elementIndex);
				break;
			case 74:
				elementIndex = stack[(frameBase + MathUtil.readInt(bytecode, pc + 1))];
				stack[stackTop] = loadElement(stack[stackTop], elementIndex);
				break;
			default:
				// Undefined opcodes only apply their table entries.
				break;
			}
			// instr is a signed byte, so it is masked before indexing the tables.
			stackTop += stackDeltas[(instr & 0xFF)];
			pc += opLengths[(instr & 0xFF)];
		}
	}

	/**
	 * Inverse of saveState: stackTop is recovered from the array length (8 elements give stackTop
	 * 2) and codeOffset is recomputed from the function.
	 */
	private void restoreState(int[] savedState) {
		frameBase = savedState[0];
		currentModule = savedState[1];
		pc = savedState[2];
		currentFunction = savedState[3];
		callDepth = savedState[4];
		codeOffset = (currentFunction * 3);
		stackTop = (savedState.length - 6);
		if (stackTop >= 0) {
			System.arraycopy(savedState, 5, stack, 0, stackTop + 1);
		}
	}

	/**
	 * Reads an element as an int. For an Object array it returns an element handle instead: bit 30
	 * and the slot kept, index in bits 16 and up, bit 29 set. resolveValue reads only 13 index
	 * bits, so indexes 0-8191 round-trip.
	 */
	private static int loadElement(int element, int index) {
		if ((0x40000000 & element) != 0) {
			// Slot 40, index 3 gives 0x40000000 | 0x20000000 | 0x30000 | 0x28 = 0x60030028.
			return (0x4000FFFF & element) | (index << 16) | 0x20000000;
		}
		Object container = heapValues[0xFFFF & element];
		switch ((element >> 16) & 0xF) {
		case 0:
			return ((boolean[]) container)[index] ? 1 : 0;
		case 1:
			return ((byte[]) container)[index];
		case 2:
			return ((short[]) container)[index];
		case 3:
			return ((int[]) container)[index];
		}
		// Kind 4 has no elements and reads as 0.
		return 0;
	}

	/**
	 * Appends the slot after the tail. The slot takes over the tail's link (the sentinel), so the
	 * list stays circular, and its nonzero link marks it as free for releaseHandle.
	 */
	public static void freeSlot(int slot) {
		synchronized (heapLock) {
			heapValues[slot] = null;
			short next = freeLinks[freeTail];
			freeLinks[freeTail] = (short) slot;
			freeLinks[slot] = next;
			freeTail = slot;
		}
	}

	/**
	 * Method id bits 12-15 pick the module and the low 12 bits the function. Function 3 doubles as
	 * the resume entry for a suspended run.
	 */
	private synchronized void callFunction(int func, int[] args) {
		synchronized (heapLock) {
			// A nested call arrives here only through run, which clears running first.
			if (running) {
				return;
			}
			try {
				running = true;
				if ((resumePending) && (func == 3)) {
					resumePending = false;
					yieldRequested = false;
					if (savedState != null) {
						int[] savedState = this.savedState;
						this.savedState = null;
						restoreState(savedState);
						execute(false);
						return;
					}
					return;
				}
				// While yieldRequested is set, function 3 does nothing unless a resume is pending,
				// and any other function runs with yield checks off, because execute is passed
				// true.
				if ((yieldRequested) && (func == 3)) {
					return;
				}
				currentModule = (func >> 12 & 0xF);
				currentFunction = (func & 0xFFF);
				codeOffset = (currentFunction * 3);
				stackTop = 0;
				// Arguments fill stack[0..] and become the entry frame's first slots.
				if (args != null) {
					System.arraycopy(args, 0, stack, 0, args.length);
					stackTop += args.length;
				}
				// With 2 args and 3 locals, stackTop becomes 4 and slots 2-4 are zeroed. The entry
				// frame has no linkage words because callDepth 0 makes a return leave execute.
				int localSlots = 0xFFFF
						& linkedModules[currentModule].functionTable[codeOffset];
				stackTop += localSlots - 1;
				frameBase = 0;
				callDepth = 0;
				for (int i = 0; i < localSlots; i++) {
					stack[(i + stackTop - localSlots + 1)] = 0;
				}
				pc = linkedModules[currentModule].functionTable[(codeOffset + 1)];
				execute(yieldRequested);
			} catch (Exception e) {
				// A run-time error, or a pass function the module lacks, ends the call with an empty
				// stack, so run returns 0 for it.
				stackTop = -1;
			} finally {
				running = false;
			}
		}
	}

	/**
	 * Unlike addHeapObject, it takes a free-list slot that lasts until releaseHandle, and it
	 * creates the heap on first use.
	 */
	public static int storeObject(Object object) {
		initHeap();
		int slot = allocSlot();
		heapValues[slot] = object;
		return bumpRefCount(slot) | encodeTypeBits(object, slot);
	}

	/**
	 * Modules that have already linked keep their references.
	 */
	public static void clearModules() {
		modulesByName.clear();
	}

	/**
	 * Only the slot is used, so literal and element handles give the raw slot content.
	 */
	public static Object getHeapObject(int handle) {
		return heapValues[0xFFFF & handle];
	}

	// The first slotCount slots form a ring for temporary objects; the rest are kept on a free list.
	private static void initHeap() {
		// Runs once. The free list starts as 31 -> 32 -> ... -> 127 -> 31, with 31 as the sentinel
		// and 127 as the tail.
		if (heapValues == null) {
			slotCount = 32;
			heapValues = new Object[128];
			freeLinks = new short[128];
			int i = slotCount - 1;
			for (; i < 127; i++) {
				freeLinks[i] = ((short) (i + 1));
			}
			freeLinks[127] = ((short) (slotCount - 1));
			freeHead = (slotCount - 1);
			freeTail = 127;
			refCounts = new byte[128];
		}
	}

	/**
	 * The array is stackTop + 6 long: five registers plus stackTop + 1 stack values.
	 */
	private int[] saveState() {
		int[] savedState = new int[stackTop + 6];
		savedState[0] = frameBase;
		savedState[1] = currentModule;
		savedState[2] = pc;
		savedState[3] = currentFunction;
		savedState[4] = callDepth;
		if (stackTop >= 0) {
			System.arraycopy(stack, 0, savedState, 5, stackTop + 1);
		}
		return savedState;
	}

	/**
	 * When only the tail is left, the heap grows by half (128 to 192). Existing handles stay valid
	 * because slot numbers are unchanged.
	 */
	private static int allocSlot() {
		synchronized (heapLock) {
			if (freeLinks[freeHead] == freeTail) {
				int extra = heapValues.length / 2;
				Object[] newHeap = new Object[heapValues.length + extra];
				short[] newFreeLinks = new short[heapValues.length + extra];
				byte[] newRefs = new byte[heapValues.length + extra];
				System.arraycopy(heapValues, 0, newHeap, 0, heapValues.length);
				System.arraycopy(freeLinks, 0, newFreeLinks, 0,
						heapValues.length);
				for (int i = heapValues.length; i < newFreeLinks.length; i++) {
					newFreeLinks[i] = ((short) (i + 1));
				}
				newFreeLinks[(newFreeLinks.length - 1)] = ((short) freeHead);
				// New slots are spliced in after the old tail, and the new last slot links back to
				// the sentinel.
				newFreeLinks[freeTail] = ((short) heapValues.length);
				System.arraycopy(refCounts, 0, newRefs, 0, heapValues.length);
				heapValues = newHeap;
				freeLinks = newFreeLinks;
				freeTail = (newFreeLinks.length - 1);
				refCounts = newRefs;
			}
			// Unlinks the first slot after the sentinel; the zeroed link marks it as allocated.
			int slot = 0xFFFF & freeLinks[freeHead];
			freeLinks[freeHead] = freeLinks[slot];
			freeLinks[slot] = 0;
			return slot;
		}
	}

	/**
	 * The byte wraps after 256 stores. A third store into a slot gives 3 << 21 = 0x600000.
	 */
	private static int bumpRefCount(int slot) {
		refCounts[slot] = ((byte) (refCounts[slot] + 1));
		return (0xFF & refCounts[slot]) << 21;
	}

	/**
	 * Copies the referenced value into a free-list slot and returns a new handle, or 0 when the
	 * value is null. A ring slot the handle pointed at is cleared. With registerLive the slot is
	 * marked so reset frees it.
	 */
	public final int copyHandle(int handle, boolean registerLive) {
		int result = 0;
		Object value = resolveValue(handle);
		if (value != null) {
			int originalSlot = handle & 0xFFFF;
			// A plain heap handle (bits 31 and 29 clear) whose slot is below slotCount.
			boolean inRing = ((handle & 0xA0000000) == 0) && (originalSlot < slotCount);
			if (inRing) {
				heapValues[originalSlot] = null;
			}
			int newSlot = allocSlot();
			heapValues[newSlot] = value;
			if (registerLive) {
				// One bit per slot, rounded up: 192 slots need 24 bytes. The bitmap grows as the
				// heap grows.
				int bitmapSize = (heapValues.length + 7) / 8;
				if (liveMarks == null) {
					liveMarks = new byte[bitmapSize];
				} else if (liveMarks.length < bitmapSize) {
					byte[] grown = new byte[bitmapSize];
					System.arraycopy(liveMarks, 0, grown, 0, liveMarks.length);
					liveMarks = grown;
				}
				int chunk = newSlot >> 3;
				int bit = newSlot & 7;
				liveMarks[chunk] = ((byte) (liveMarks[chunk] | 1 << bit));
			}
			int movedBits = bumpRefCount(newSlot);
			// An element handle resolves to the element itself, so its kind is recomputed. Other
			// handles keep bit 30 and kind bits 16-19, with the new slot and generation.
			if (((handle & 0xA0000000) == 0x20000000)) {
				result = movedBits | encodeTypeBits(value, newSlot);
			} else {
				result = movedBits | (newSlot | handle & 0x400F0000);
			}
		}
		return result;
	}

	/**
	 * Returns the value left on top, or 0 when the stack is empty, which is the case after a
	 * caught error. If a call is already running, as when a native call re-enters, the outer state
	 * is saved and restored around the nested call.
	 */
	public final synchronized int run(int methodId, int[] args) {
		try {
			if (running) {
				int[] saved = saveState();
				running = false;
				callFunction(methodId, args);
				int result = stackTop >= 0 ? stack[stackTop] : 0;
				restoreState(saved);
				running = true;
				return result;
			}
			callFunction(methodId, args);

			return stackTop < 0 ? 0 : stack[stackTop];
		} catch (Exception e) {

			// Exceptions are printed, not rethrown; the call returns 0.
			if ((owner instanceof MovieInstance)) {
				System.out.println("脚本执行异常：" + ((MovieInstance) owner).sourceName
						+ ", currentVM = " + currentModule + ", EIP = " + pc);
			}
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Builds a method id from the module position and the export index: module 2, index 5 gives
	 * 0x2005. If several modules export the name the last one wins, and a name that no module
	 * exports returns 0.
	 */
	public final synchronized int callExport(String name, int[] args) {
		int methodId = -1;
		for (int i = 0; i < linkedModules.length; i++) {
			if (linkedModules[i] != null) {
				Short index = (Short) linkedModules[i].exports.get(name);
				if (index != null) {
					methodId = index.shortValue() + (i << 12);
				}
			}
		}
		return methodId != -1 ? run(methodId, args) : 0;
	}

	/**
	 * Receives the shared callArgs buffer. Anything it throws is swallowed by ops 39 and 70, which
	 * then use 0 as the result.
	 */
	protected abstract int invokeImport(short functionId, int[] args)
			throws IOException;

	/**
	 * Overwrites the last element of savedState, the top of the saved stack, so resumed code sees
	 * the value there. Without a saved state only the flag is set, and the next function 3 call
	 * just clears it.
	 */
	public final void setResumeValue(int value) {
		resumePending = true;
		if (savedState != null) {
			savedState[(savedState.length - 1)] = value;
		}
	}

	/**
	 * Bit 31 set means a local at frameBase plus the low bits. Otherwise bits 26-29 pick the
	 * module (0 is this one) and the low bits the slot. Global writes are mirrored with the raw
	 * index for a session owner.
	 */
	public final void setGlobal(int index, int value) {
		if ((0x80000000 & index) == 0) {
			int moduleIndex = index >> 26 & 0xF;
			if (moduleIndex == 0) {
				globals[(index & 0x3FFFFFFF)] = value;
			} else {
				linkedModules[moduleIndex].globals[(0x3FFFFFF & index)] = value;
			}
			if (ownerKind == 2) {
				PacketSender.sendTriple(((ScriptSession) owner).session, index,
						value);
			}
		} else {
			stack[frameBase + (0x3FFFFFFF & index)] = value;
		}
	}

	/**
	 * stackTop and frameBase of -1 mark an empty stack; initHeap has no effect once the heap
	 * exists.
	 */
	public final void load(byte[] bytecode) throws IOException {
		parseModule(bytecode);
		stackTop = -1;
		frameBase = -1;
		pc = 0;
		currentFunction = 0;
		initHeap();
	}

	/**
	 * True from finish until a resume call clears it.
	 */
	public final boolean isFinished() {
		return yieldRequested;
	}

	/**
	 * Array length for arrays, 0 for null, 1 for any other object.
	 */
	protected int sizeOf(Object value) {
		int result;
		if ((value instanceof boolean[])) {
			result = ((boolean[]) value).length;
		} else {
			if ((value instanceof byte[])) {
				result = ((byte[]) value).length;
			} else {
				if ((value instanceof short[])) {
					result = ((short[]) value).length;
				} else {
					if ((value instanceof int[])) {
						result = ((int[]) value).length;
					} else {
						if ((value instanceof Object[])) {
							result = ((Object[]) value).length;
						} else {
							if (value == null) {
								result = 0;
							} else {
								result = 1;
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * execute checks the flag before each instruction unless called with noYield.
	 */
	public final void finish() {
		yieldRequested = true;
	}

	/**
	 * Header: magic int, loadMode, moduleId, 4 skipped bytes, global and stack sizes, two strings
	 * and an int that are ignored, then tagged segments. Each string table also declares a byte
	 * length that its entries must consume exactly.
	 */
	public final void parseModule(byte[] bytecode) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytecode));
		int version = dis.readInt();
		if ((version != 1162300418) && (version != 1162300419)) {
			throw new IOException("Invalid ETF file! Head Code miss match.");
		}
		formatVersion = ((byte) (version & 0xFF));
		loadMode = dis.readShort();
		moduleId = dis.readShort();
		dis.skip(4L);
		short globalSlots = dis.readShort();
		short initialStackSize = dis.readShort();
		ByteReader.readString(dis);
		ByteReader.readString(dis);
		dis.readInt();
		short segmentTag = dis.readShort();
		String[] literals;
		// The literal segment is optional; without it the module has no literals, and the next tag
		// must be the function segment.
		if (segmentTag == 21332) {
			short count = dis.readShort();
			if (count <= 0) {
				throw new IOException("Invalid ETF file!");
			}
			literals = new String[count];
			short remainingLength = dis.readShort();
			int index = 0;
			while (remainingLength > 0) {
				if (index >= literals.length) {
					throw new IOException("Invalid ETF file!");
				}
				String literal = ByteReader.readString(dis);
				// Each string is charged 2 bytes per character plus one length byte below 128
				// characters, or two at 128 and above: "abc" costs 7.
				if (literal.length() < 128) {
					remainingLength -= literal.length() * 2 + 1;
				} else {
					remainingLength -= literal.length() * 2 + 2;
				}
				literals[index] = literal;
				index++;
			}
			if ((remainingLength != 0) || (index != literals.length)) {
				throw new IOException("Invalid ETF file!");
			}
			segmentTag = dis.readShort();
		} else {
			literals = new String[0];
		}
		if (segmentTag != 17236) {
			throw new IOException("Invalid ETF file!");
		}
		short methodCount = dis.readShort();
		if (methodCount <= 0) {
			throw new IOException("Invalid ETF file!");
		}
		int[] functionTable = new int[methodCount * 3];
		// Declared segment length; the code buffer is sized to it, which is at least the sum of
		// all bytecode sizes.
		int codeRemaining = dis.readInt();
		if ((codeRemaining < 0) || (codeRemaining > bytecode.length)) {
			throw new IOException("Invalid ETF file!");
		}
		byte[] code = new byte[codeRemaining];
		int codeOffset = 0;
		int funcIdx = 0;
		for (int i = 0; i < methodCount; i++) {
			// Per method: an arg-count byte, that many skipped bytes, a 2-byte local count, a
			// 4-byte code size, then the code.
			int argCount = dis.readByte() & 0xFF;
			codeRemaining--;
			dis.skip(argCount);
			int localSlots = dis.readShort() & 0xFFFF;
			int bytecodeSize = dis.readInt();
			if ((bytecodeSize < 0) || (bytecodeSize > code.length - codeOffset)) {
				throw new IOException("Invalid ETF file!");
			}
			functionTable[funcIdx] = ((argCount << 16) | localSlots);
			functionTable[(funcIdx + 1)] = codeOffset;
			dis.read(code, codeOffset, bytecodeSize);
			functionTable[(funcIdx + 2)] = (codeOffset + bytecodeSize);
			codeOffset += bytecodeSize;
			// Each method is charged its full record: 2 args and 10 code bytes cost 1 + 2 + 2 + 4
			// + 10 = 19.
			codeRemaining = (codeRemaining - argCount - 2 - 4 - bytecodeSize);
			funcIdx += 3;
		}
		if (codeRemaining != 0) {
			throw new IOException("Invalid ETF file!");
		}
		if (formatVersion > 0) {
			if (dis.readShort() != 17218) {
				throw new IOException("Invalid ETF file!");
			}
			short exportCount = dis.readShort();
			if (exportCount < 0) {
				throw new IOException("Invalid ETF file!");
			}
			exports = new Hashtable();
			short exportRemainingLength = dis.readShort();
			int exportIndex = 0;
			// Each export is a name and a 2-byte function index, charged the string cost plus 2.
			while (exportIndex < exportCount) {
				String exportName = ByteReader.readString(dis);
				if (exportName.length() < 128) {
					exportRemainingLength -= exportName.length() * 2 + 1;
				} else {
					exportRemainingLength -= exportName.length() * 2 + 2;
				}
				short exportIdx = dis.readShort();
				exportRemainingLength -= 2;
				exports.put(exportName, new Short(exportIdx));
				exportIndex++;
			}
			if (exportRemainingLength != 0) {
				throw new IOException("Invalid ETF file!");
			}
			if (loadMode == 0) {
				localBase += exports.size();
			} else {
				localBase = exports.size();
			}
			if (dis.readShort() != 19522) {
				throw new IOException("Invalid ETF file!");
			}
			// Atoms are the import names that linkImports resolves.
			short atomCount = dis.readShort();
			if (atomCount < 0) {
				throw new IOException("Invalid ETF file!");
			}
			atoms = new String[atomCount];
			short remainingLength = dis.readShort();
			for (int i = 0; i < atomCount; i++) {
				atoms[i] = ByteReader.readString(dis);
				if (atoms[i].length() < 128) {
					remainingLength -= atoms[i].length() * 2 + 1;
				} else {
					remainingLength -= atoms[i].length() * 2 + 2;
				}
			}
			if (remainingLength != 0) {
				throw new IOException("Invalid ETF file!");
			}
		}
		// Modes other than 0 leave stack unchanged.
		globals = new int[0xFFFF & globalSlots];
		if (loadMode == 0) {
			stack = new int[0xFFFF & initialStackSize];
		}
		this.literals = literals;
		this.functionTable = functionTable;
		this.code = code;
	}

	/**
	 * Same handle layout as setGlobal; the local branch masks the offset to 26 bits.
	 */
	public final int getGlobal(int index) {
		int value;
		if ((0x80000000 & index) == 0) {
			int moduleIndex = index >> 26 & 0xF;
			if (moduleIndex == 0) {
				value = globals[(0x3FFFFFF & index)];
			} else {
				value = linkedModules[moduleIndex].globals[(0x3FFFFFF & index)];
			}
		} else {
			value = stack[this.frameBase + (0x3FFFFFF & index)];
		}
		return value;
	}

	/**
	 * Runs only once. A name not registered yet leaves a null entry.
	 */
	public final void linkImports() {
		if (linkedModules == null) {
			linkedModules = new ScriptInterpreter[atoms.length + 1];
			linkedModules[0] = this;
			for (int i = 0; i < atoms.length; i++) {
				linkedModules[(i + 1)] = ((ScriptInterpreter) modulesByName
						.get(atoms[i]));
			}
		}
	}

	/**
	 * Handle 0 is null. Bit 31 marks a literal; otherwise the low 16 bits index the heap, with bit
	 * 30 for Object arrays and bit 29 for a single element.
	 */
	public final Object resolveValue(int handle) {
		if (handle == 0) {
			return null;
		}
		if ((0x80000000 & handle) != 0) {
			// Owner 0 means this interpreter's literals. Otherwise the running module is tried
			// first, then each import in order.
			short ownerId = (short) (handle >> 16 & 0x7FFF);
			if (ownerId == 0) {
				return this.literals[(0xFFFF & handle)];
			}
			if (ownerId == linkedModules[this.currentModule].moduleId) {
				return linkedModules[this.currentModule].literals[(0xFFFF & handle)];
			}
			for (int i = 1; i < linkedModules.length; i++) {
				if (ownerId == linkedModules[i].moduleId) {
					return linkedModules[i].literals[(0xFFFF & handle)];
				}
			}
			return null;
		}
		Object arr = heapValues[0xFFFF & handle];
		if ((0x40000000 & handle) != 0) {
			Object[] elements = (Object[]) arr;
			if ((0x20000000 & handle) != 0) {
				// The element index comes from bits 16-28.
				return elements[handle >> 16 & 8191];
			}
			return elements;
		}
		return arr;
	}

	/**
	 * Drops the module data, frees every slot marked live, and releases textures of owned
	 * resources.
	 */
	public final void reset() {
		int chunkIndex;
		globals = null;
		stack = null;
		literals = null;
		functionTable = null;
		if (liveMarks != null) {
			for (chunkIndex = 0; chunkIndex < liveMarks.length; chunkIndex++) {
				byte chunk = liveMarks[chunkIndex];
				for (int bit = 0; bit < 8; bit++) {
					int targetSlot = chunkIndex << 3 | bit;
					if (targetSlot >= heapValues.length) {
						break;
					}
					if ((1 << bit & chunk) != 0) {
						freeSlot(targetSlot);
					}
				}
			}
			liveMarks = null;
		}
		String key;
		// Without GL, ownedResources is kept as it is.
		if (GameView.useGL) {
			Enumeration keys = ownedResources.keys();
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				// Resources still loaded in ResourceCache are skipped; a sprite sheet's frames are
				// checked and released one by one.
				if (!ResourceCache.isLoaded(key)) {
					Object res = ownedResources.get(key);
					if ((res instanceof SpriteSheet)) {
						String[] names = ((SpriteSheet) res).getFrameNames();
						for (int i = 0; i < names.length; i++) {
							if (!ResourceCache.isLoaded(names[i])) {
								TextureCache.releaseEntry("ui", names[i]);
							}
						}
					} else {
						TextureCache.releaseEntry("ui", key);
					}
				}
			}
			ownedResources.clear();
		}
	}

	public final void releaseHandle(int handle) {
		int slot = handle & 0xFFFF;
		// Only a free-list slot that is currently allocated and not a literal or element handle is
		// freed, and only when the handle's generation matches: a handle carrying generation 2 for
		// a slot now at 3 is ignored.
		if ((slot >= slotCount)
				&& ((0x80000000 & handle) == 0)
				&& (slot < heapValues.length)
				&& ((handle & 0x20000000) != 0x20000000)
				&& (freeLinks[slot] <= 0)
				&& ((handle >> 21 & 0xFF) == (refCounts[slot] & 0xFF))) {
			if (liveMarks != null) {
				int chunk = slot >> 3;
				int bit = slot & 0x7;
				if (chunk < liveMarks.length) {
					// Clears the live bit so reset does not free the slot again.
					liveMarks[chunk] = ((byte) (liveMarks[chunk] & (0xFFFFFFFF ^ 1 << bit)));
				}
			}
			freeSlot(slot);
		}
	}

	/**
	 * Runs the method with no arguments and discards the result.
	 */
	public final synchronized void runFunction(int methodId) {
		callFunction(methodId, null);
	}

	/**
	 * The copy is not marked live, so reset does not free it.
	 */
	public final int duplicateHandle(int handle) {
		return copyHandle(handle, false);
	}
}
