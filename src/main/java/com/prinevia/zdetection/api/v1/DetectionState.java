/*
 * Holds three immutable enum states and an optional error message, and computes equals, hashCode,
 * toString and getLastError by driving a StackMachine with an opcode program instead of direct
 * Java logic. Each of these four methods decodes a program string and a second string from the
 * static stringTable. It then turns the program into an int array through reflective calls whose
 * class and method names also come from the table. After that it loops: execute returns an action
 * code, and a switch on the negative codes reads fields, jumps, throws or returns. The static
 * fields cachedValue and initialPhase are shared by all instances and are both read and rewritten
 * by these programs, and if the table cannot be used, equals, hashCode and toString fall back to
 * Object's behaviour while getLastError passes the failure to its caller.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

/**
 * Each switch handles a set of negative action codes, and those codes tie these methods to the
 * values execute returns. Renumbering a case, or moving a jump target, changes what the stored
 * program does.
 */
@SuppressWarnings("SpellCheckingInspection")
public class DetectionState
{
	/**
	 * Starts at 0 and becomes 17 only when loadStringTable finishes its copy. Decoding calls
	 * combine it with bit masks, so keys and lengths depend on whether loading succeeded: 17 |
	 * 0x2c gives 61, while 0 | 0x2c gives 44. Being public and static, a write from anywhere
	 * changes decoding for every instance.
	 */
	public static int phase;
	/**
	 * Packed bytes from which each decoded class name, method name and program string is derived.
	 * Its entries also serve as keys, offsets and lengths, as with stringTable[37], [55] or [63],
	 * so those fixed indexes are read throughout the class.
	 */
	public static byte[] stringTable;
	/**
	 * A static int shared by every instance. Action code -43 in equals, -12 in hashCode and -23 in
	 * toString overwrite it, and -30 in equals and -6 in getLastError hand it back to the machine.
	 * A call on one instance can therefore change what a later call on another instance sees.
	 */
	private static int cachedValue;
	/**
	 * Starts at 1 after static initialisation. It is written from intResult by code -31 in equals
	 * and -7 in getLastError, handed to the machine by -42 in equals and -22 in toString, and used
	 * directly as a hash contribution by -11 in hashCode.
	 */
	private static int initialPhase;

	/**
	 * Set once by either constructor and never reassigned; neither constructor checks for null.
	 * The programs reach these fields only through a DetectionState that execute returns in
	 * objectResult.
	 */
	public final ZCloudState cloudState;
	public final ZEngineState engineState;
	public final ZErrorState  errorState;
	/**
	 * Null when the three-argument constructor is used. It is not final, but no shown code assigns
	 * it after construction; getLastError and toString both read it through their programs.
	 */
	private String lastError;

	static {
		// Both fields are set before loadStringTable runs, so the table and phase it installs are
		// kept. Placing these two assignments after the call would reset stringTable to null even
		// when loading succeeded.
		phase = 0;
		stringTable = null;
		loadStringTable();
		// These two are assigned after loading, and loadStringTable does not touch them, so they
		// hold 0 and 1 when the first instance method starts.
		cachedValue = 0;
		initialPhase = 1;
	}

	// Decodes a string from the packed byte table.
	private static String decodeString(int key, short offset, int length) {
		// Because one extra byte is produced, length -1 gives an empty array and the first store
		// throws ArrayIndexOutOfBoundsException. Any length below -1 makes the allocation throw
		// NegativeArraySizeException.
		int size = length + 1;
		// Only the low eight bits of current survive the byte cast below, so larger values wrap;
		// for example 300 is stored as 44.
		int current = key + 44;
		byte[] table = stringTable;
		int pos = offset + 4;
		byte[] bytes = new byte[size];
		int last = size - 1;
		int idx;
		if (table == null) {
			current = pos + -current + 2;
			idx = 0;
		} else {
			idx = 0;
		}
		// The loop stores a byte before testing for the end. The last byte is written when idx
		// equals last, and the table is read exactly length times in total.
		while (true) {
			pos++;
			bytes[idx] = (byte) current;
			if (idx == last) {
				// The String constructor with a high byte of 0 maps each byte to the char with the
				// same unsigned value, 0 to 255, with no charset lookup.
				return new String(bytes, 0);
			}
			idx++;
			current = current + -table[pos] + 2;
		}
	}

	/**
	 * Package-private and static, so calling it again reallocates the table and sets phase to 17
	 * again after a successful copy. The methods of this class rely on it having run once from the
	 * static initialiser.
	 */
	static void loadStringTable() {
		try {
			// decodeString reads table positions offset + 5 through offset + 4 + length, so those
			// positions must stay under 1580. For toString's program string, offset 1278 and
			// length 297 reach index 1579, the last one.
			byte[] table = new byte[1580];
			// ISO-8859-1 maps each char from 0 to 255 to one byte of equal value, which mirrors
			// the String constructor used in decodeString.
			System.arraycopy(""
					.getBytes("ISO-8859-1"), 0, table, 0, 1580);
			// Assigned only after the copy completes, so a failed copy leaves stringTable as it
			// was and phase unchanged.
			stringTable = table;
			phase = 17;
		} catch (Throwable thrown) {
			// The table is empty in this source: the class loads without it and nothing is decoded.
		}
	}

	/**
	 * Leaves lastError at null and stores the enum arguments as given.
	 */
	public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState)
	{
		this.cloudState = cloudState;
		this.engineState = engineState;
		this.errorState = errorState;
	}

	/**
	 * Same as the three-argument form, but also records lastError, the one field that is not
	 * final.
	 */
	public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState, String lastError)
	{
		this.cloudState = cloudState;
		this.engineState = engineState;
		this.errorState = errorState;
		this.lastError = lastError;
	}

	/**
	 * Builds a StackMachine from this and o, decodes and parses the program, then dispatches on
	 * the action code that each execute returns. Codes -14, -15, -19 and -23 hand a DetectionState
	 * or its cloudState, engineState or errorState to the machine through objectOperand and opcode
	 * 8. Code -9 hands over a Class object, and code -13 ends the call with intResult != 0 as the
	 * answer. Any throwable that escapes the loop lands in the outer catch, so a malformed program
	 * yields identity comparison instead of an exception.
	 */
	@Override
	public boolean equals(Object o)
	{
		try {
			StackMachine vm = new StackMachine(this, o);
			// The program text starts at offset 28 with length 774, so it is 775 characters long.
			String encoded = decodeString((byte) stringTable[37], (short) 28, (short) 774);
			byte[] table = stringTable;
			// This decoded string is the single argument of the reflective call below. Its key,
			// offset and length all come from table bytes 30 and 55, and all four methods decode
			// it the same way.
			String parameter = decodeString((byte) table[30], (short) table[55], (short) table[30]);
			int pc;
			byte nameKey;
			short nameOffset;
			Object[] parts;
			try {
				Object[] args = new Object[1];
				pc = 0;
				args[0] = parameter;
				nameKey = (byte) 62;
				nameOffset = (short) 1258;
				// Looks up a class and a one-parameter method by decoded names, using that same
				// class as the parameter type, and invokes the method on encoded with parameter. A
				// result that is not an Object[] fails the cast, and that failure ends in the
				// outer catch.
				parts = (Object[]) Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))
						.getMethod(decodeString((byte) 71, (short) 802, (short) stringTable[31]),
						Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))).invoke(encoded, args);
			} catch (Throwable t) {
				// Method.invoke wraps exceptions from the called method in
				// InvocationTargetException. Unwrapping with getCause rethrows the called method's
				// own exception, while the plain rethrow keeps lookup failures such as
				// ClassNotFoundException as they are.
				Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			// Holds one int per parsed part, in order. pc indexes this array, so a jump at or past
			// parts.length raises ArrayIndexOutOfBoundsException inside the loop's try and goes
			// through the same range check as any other failing step.
			int[] opcodes = new int[parts.length];
			for (int index = 0; index < parts.length; index++) {
				Object part = parts[index];
				Object boxed;
				try {
					Object[] args = {part};
					short offset = (short) stringTable[55];
					// Each part goes through two reflective calls on a class named from table
					// offset stringTable[55]. A static one-argument method turns the part into an
					// object, then a no-argument method on that object returns an Integer that
					// becomes the opcode.
					boxed = Class.forName(decodeString(nameKey, offset, (short) (offset + 4)))
							.getMethod(decodeString((byte) 74, (short) stringTable[95], (short) stringTable[75]),
							Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))).invoke(null, args);
				} catch (Throwable t) {
					Throwable cause = t.getCause();
					if (cause != null) {
						throw cause;
					}
					throw t;
				}
				int intValue;
				try {
					short offset = (short) stringTable[55];
					// A null from the no-argument call throws NullPointerException on unboxing,
					// which ends in the outer catch.
					intValue = (Integer) Class.forName(decodeString(nameKey, offset, (short) (offset + 4)))
							.getMethod(decodeString((byte) (phase | 0x2c), (short) stringTable[233], (short) stringTable[34]), null)
							.invoke(boxed, null);
				} catch (Throwable t) {
					Throwable cause = t.getCause();
					if (cause != null) {
						throw cause;
					}
					throw t;
				}
				opcodes[index] = intValue;
			}

			// Runs the decoded opcode program on the interpreter.
			while (true) {
				// next is fixed before execute runs, so the catch below tests the failing step's
				// successor and not the jump target set inside the switch.
				int next = pc + 1;
				try {
					int action = vm.execute(opcodes[pc]);
					// pc is set to 83 before the switch, so any case that continues without
					// assigning pc resumes at 83.
					pc = 83;
					switch (action) {
						// Most negative codes are plain jumps that set pc and continue. The others
						// run a further opcode such as 59, 10, 24, 41, 1 or 4 and branch on
						// intResult.
						case -79:
							pc = 225;
							continue;
						case -78:
							{
								// For -78, intResult 0 goes to 47 and any other value goes to 157.
								vm.execute(59);
								if (vm.intResult != 0) {
									pc = 157;
									continue;
								}
								pc = 47;
								continue;
							}
						case -77:
							pc = 220;
							continue;
						case -76:
							{
								vm.execute(59);
								if (vm.intResult != 52) {
									pc = 60;
									continue;
								}
								pc = 31;
								continue;
							}
						case -75:
							pc = 215;
							continue;
						case -74:
							{
								vm.execute(59);
								if (vm.intResult != 12) {
									pc = 7;
									continue;
								}
								// Cases that break out of the switch instead of continuing reach
								// the pc = 5 assignment after it. Here intResult 12 takes that
								// path and any other value goes to 7.
								break;
							}
						case -73:
							pc = 210;
							continue;
						case -72:
							{
								vm.execute(59);
								int value = vm.intResult;
								// value != 22 && value == 49 holds exactly when value is 49. So 49
								// breaks to pc 5, and every other value, 22 included, goes to 7.
								if (value != 22 && value == 49) {
									break;
								}
								pc = 7;
								continue;
							}
						case -71:
							pc = 205;
							continue;
						case -70:
							{
								vm.execute(59);
								if (vm.intResult != 0) {
									pc = 106;
									continue;
								}
								pc = 56;
								continue;
							}
						case -69:
							pc = 200;
							continue;
						case -68:
							{
								vm.execute(59);
								if (vm.intResult != 0) {
									pc = 18;
									continue;
								}
								pc = 20;
								continue;
							}
						case -67:
							pc = 195;
							continue;
						case -66:
							{
								vm.execute(59);
								if (vm.intResult != 0) {
									pc = 175;
									continue;
								}
								pc = 11;
								continue;
							}
						case -65:
							pc = 190;
							continue;
						case -64:
							{
								vm.execute(59);
								if (vm.intResult != 23) {
									// There is no pc assignment on this path, so the 83 set before
									// the switch is kept.
									continue;
								}
								pc = 1;
								continue;
							}
						case -63:
							pc = 185;
							continue;
						case -62:
							{
								vm.execute(59);
								int value = vm.intResult;
								// The condition reduces to value == 83, which goes to 18; all
								// other values, 75 included, go to 20.
								if (value != 75 && value == 83) {
									pc = 18;
									continue;
								}
								pc = 20;
								continue;
							}
						case -61:
							pc = 186;
							continue;
						case -60:
							pc = 188;
							continue;
						case -59:
							{
								// Codes -59, -56, -53, -50, -47, -44, -39, -35, -32, -24, -20,
								// -16, -10, -6 and -2 share one shape. An opcode runs, then a zero
								// intResult jumps to a fixed target and a non-zero one falls
								// through to next.
								vm.execute(10);
								if (vm.intResult == 0) {
									pc = 184;
									continue;
								}
								pc = next;
								continue;
							}
						case -58:
							pc = 196;
							continue;
						case -57:
							pc = 198;
							continue;
						case -56:
							{
								vm.execute(24);
								if (vm.intResult == 0) {
									pc = 173;
									continue;
								}
								pc = next;
								continue;
							}
						case -55:
							pc = 226;
							continue;
						case -54:
							pc = 228;
							continue;
						case -53:
							{
								vm.execute(24);
								if (vm.intResult == 0) {
									pc = 156;
									continue;
								}
								pc = next;
								continue;
							}
						case -52:
							pc = 38;
							continue;
						case -51:
							pc = 141;
							continue;
						case -50:
							{
								vm.execute(41);
								if (vm.intResult == 0) {
									pc = 140;
									continue;
								}
								pc = next;
								continue;
							}
						case -49:
							pc = 58;
							continue;
						case -48:
							pc = 126;
							continue;
						case -47:
							{
								vm.execute(41);
								if (vm.intResult == 0) {
									pc = 125;
									continue;
								}
								pc = next;
								continue;
							}
						case -46:
							pc = 206;
							continue;
						case -45:
							pc = 208;
							continue;
						case -44:
							{
								vm.execute(41);
								if (vm.intResult == 0) {
									pc = 104;
									continue;
								}
								pc = next;
								continue;
							}
						case -43:
							{
								// Codes -43 and -31 set intOperand to 1, run opcodes 6 and 23, and
								// store intResult in cachedValue or initialPhase. The stored value
								// persists for later calls on any instance.
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(23);
								cachedValue = vm.intResult;
								pc = next;
								continue;
							}
						case -42:
							{
								// Codes -42 and -30 give the current static value back to the
								// machine through intOperand and opcode 19.
								vm.intOperand = initialPhase;
								vm.execute(19);
								pc = next;
								continue;
							}
						case -41:
							pc = 211;
							continue;
						case -40:
							pc = 213;
							continue;
						case -39:
							{
								vm.execute(1);
								if (vm.intResult == 0) {
									pc = 89;
									continue;
								}
								pc = next;
								continue;
							}
						case -38:
							{
								vm.execute(31);
								// A non-Throwable objectResult fails this cast with
								// ClassCastException. Either exception is then subject to the
								// handler ranges in the catch.
								throw (Throwable) vm.objectResult;
							}
						case -37:
							pc = 191;
							continue;
						case -36:
							pc = 193;
							continue;
						case -35:
							{
								vm.execute(24);
								if (vm.intResult == 0) {
									pc = 81;
									continue;
								}
								pc = next;
								continue;
							}
						case -34:
							pc = 29;
							continue;
						case -33:
							pc = 69;
							continue;
						case -32:
							{
								vm.execute(24);
								if (vm.intResult == 0) {
									pc = 68;
									continue;
								}
								pc = next;
								continue;
							}
						case -31:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(23);
								initialPhase = vm.intResult;
								pc = next;
								continue;
							}
						case -30:
							{
								vm.intOperand = cachedValue;
								vm.execute(19);
								pc = next;
								continue;
							}
						case -29:
							pc = 70;
							continue;
						case -28:
							pc = 111;
							continue;
						case -27:
							pc = 51;
							continue;
						case -26:
							pc = 49;
							continue;
						case -25:
							pc = 143;
							continue;
						case -24:
							{
								vm.execute(1);
								if (vm.intResult == 0) {
									pc = 46;
									continue;
								}
								pc = next;
								continue;
							}
						case -23:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								// If objectResult is not a DetectionState, the cast throws
								// ClassCastException, which is handled like any other failing
								// step.
								vm.objectOperand = ((DetectionState) vm.objectResult).errorState;
								vm.execute(8);
								pc = next;
								continue;
							}
						case -22:
							pc = 40;
							continue;
						case -21:
							pc = 127;
							continue;
						case -20:
							{
								vm.execute(10);
								if (vm.intResult == 0) {
									pc = 37;
									continue;
								}
								pc = next;
								continue;
							}
						case -19:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								vm.objectOperand = ((DetectionState) vm.objectResult).engineState;
								vm.execute(8);
								pc = next;
								continue;
							}
						case -18:
							pc = 221;
							continue;
						case -17:
							pc = 223;
							continue;
						case -16:
							{
								vm.execute(10);
								if (vm.intResult == 0) {
									pc = 28;
									continue;
								}
								pc = next;
								continue;
							}
						case -15:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								vm.objectOperand = ((DetectionState) vm.objectResult).cloudState;
								vm.execute(8);
								pc = next;
								continue;
							}
						case -14:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								vm.objectOperand = (DetectionState) vm.objectResult;
								vm.execute(8);
								pc = next;
								continue;
							}
						case -13:
							{
								vm.execute(12);
								// The one return inside the loop: any non-zero intResult means
								// equal.
								return vm.intResult != 0;
							}
						case -12:
							pc = 201;
							continue;
						case -11:
							pc = 203;
							continue;
						case -10:
							{
								vm.execute(10);
								if (vm.intResult == 0) {
									pc = 17;
									continue;
								}
								pc = next;
								continue;
							}
						case -9:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								// getClass throws NullPointerException when objectResult is null,
								// and that failure goes through the range check below.
								vm.objectOperand = vm.objectResult.getClass();
								vm.execute(8);
								pc = next;
								continue;
							}
						case -8:
							pc = 18;
							continue;
						case -7:
							pc = 159;
							continue;
						case -6:
							{
								vm.execute(4);
								if (vm.intResult == 0) {
									pc = 10;
									continue;
								}
								pc = next;
								continue;
							}
						case -5:
							pc = 90;
							continue;
						case -4:
							pc = 216;
							continue;
						case -3:
							pc = 218;
							continue;
						case -2:
							{
								vm.execute(1);
								if (vm.intResult == 0) {
									pc = 4;
									continue;
								}
								pc = next;
								continue;
							}
						case -1:
							pc = 52;
							continue;
						default:
							pc = next;
							continue;
					}
					pc = 5;
				} catch (Throwable t) {
					// A failure whose next lies in 84 to 90, 107 to 111 or 179 to 185 is handed to
					// the machine through objectOperand and opcode 70, then resumes at 82, 105 or
					// 174. For instance, a failure at pc 86 has next 87 and resumes at 82, while
					// failures outside all three ranges are rethrown to the outer catch.
					if (next >= 84 && next <= 90) {
						pc = 82;
					} else if (next >= 107 && next <= 111) {
						pc = 105;
					} else {
						if (next < 179 || next > 185) {
							throw t;
						}
						pc = 174;
					}
					vm.objectOperand = t;
					vm.execute(70);
				}
			}
		} catch (Throwable thrown) {
			return super.equals(o); // no string table: identity, as Object does
		}
	}

	/**
	 * Runs its own program on a StackMachine built from this alone. Code -2 hands lastError to the
	 * machine, and code -12 hands over Object's hash via superHashCode. Code -5 ends the call by
	 * casting objectResult to String, so a non-String result throws ClassCastException. Unlike the
	 * other three methods, the outer catch substitutes no value: any failure, including an
	 * unusable table, reaches the caller unchanged through rethrow.
	 */
	public String getLastError()
	{
		try {
			StackMachine vm = new StackMachine(this);
			// The length phase | 0xa8 depends on loading: it is 168 when phase is 0 and 185 when
			// phase is 17.
			String encoded = decodeString((byte) stringTable[37], (short) 806, (short) (phase | 0xa8));
			byte[] table = stringTable;
			String parameter = decodeString((byte) table[30], (short) table[55], (short) table[30]);
			int pc;
			byte nameKey;
			short nameOffset;
			Object[] parts;
			try {
				Object[] args = new Object[1];
				pc = 0;
				args[0] = parameter;
				nameKey = (byte) 62;
				nameOffset = (short) 1258;
				parts = (Object[]) Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))
						.getMethod(decodeString((byte) 71, (short) 802, (short) stringTable[31]),
						Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))).invoke(encoded, args);
			} catch (Throwable t) {
				Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			int[] opcodes = new int[parts.length];
			for (int index = 0; index < parts.length; index++) {
				Object part = parts[index];
				Object boxed;
				try {
					Object[] args = {part};
					short offset = (short) stringTable[55];
					boxed = Class.forName(decodeString(nameKey, offset, (short) (offset + 4)))
							.getMethod(decodeString((byte) 74, (short) stringTable[95], (short) stringTable[75]),
							Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))).invoke(null, args);
				} catch (Throwable t) {
					Throwable cause = t.getCause();
					if (cause != null) {
						throw cause;
					}
					throw t;
				}
				int intValue;
				try {
					short offset = (short) stringTable[55];
					intValue = (Integer) Class.forName(decodeString(nameKey, offset, (short) (offset + 4)))
							.getMethod(decodeString((byte) (phase | 0x2c), (short) stringTable[233], (short) stringTable[34]), null)
							.invoke(boxed, null);
				} catch (Throwable t) {
					Throwable cause = t.getCause();
					if (cause != null) {
						throw cause;
					}
					throw t;
				}
				opcodes[index] = intValue;
			}

			// Runs the decoded opcode program on the interpreter.
			while (true) {
				int next = pc + 1;
				try {
					// Unlike equals, pc is not preset here. Breaks and the default both fall to pc
					// = next below, so codes -13, -12, -8, -7, -6 and -2 advance by one after
					// their work.
					switch (vm.execute(opcodes[pc])) {
						case -19:
							pc = 51;
							continue;
						case -18:
							{
								vm.execute(59);
								int value = vm.intResult;
								// The condition reduces to value == 1, which jumps to 40; any
								// other value, 0 included, goes to 1.
								if (value != 0 && value == 1) {
									pc = 40;
									continue;
								}
								pc = 1;
								continue;
							}
						case -17:
							pc = 46;
							continue;
						case -16:
							{
								vm.execute(59);
								int value = vm.intResult;
								// The condition reduces to value == 79, which goes to 23; all
								// other values go to 7.
								if (value != 36 && value == 79) {
									pc = 23;
									continue;
								}
								pc = 7;
								continue;
							}
						case -15:
							pc = 52;
							continue;
						case -14:
							pc = 54;
							continue;
						case -13:
							{
								vm.execute(24);
								if (vm.intResult == 0) {
									pc = 38;
									continue;
								}
								break;
							}
						case -12:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								// superHashCode is used instead of hashCode, which would start the
								// hashCode program with its own StackMachine.
								vm.intOperand = ((DetectionState) vm.objectResult).superHashCode();
								vm.execute(19);
								break;
							}
						case -11:
							{
								vm.execute(31);
								throw (Throwable) vm.objectResult;
							}
						case -10:
							pc = 47;
							continue;
						case -9:
							pc = 49;
							continue;
						case -8:
							{
								vm.execute(24);
								if (vm.intResult == 0) {
									pc = 21;
									continue;
								}
								break;
							}
						case -7:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(23);
								initialPhase = vm.intResult;
								break;
							}
						case -6:
							{
								vm.intOperand = cachedValue;
								vm.execute(19);
								break;
							}
						case -5:
							{
								vm.execute(31);
								return (String) vm.objectResult;
							}
						case -4:
							pc = 28;
							continue;
						case -3:
							pc = 9;
							continue;
						case -2:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								vm.objectOperand = ((DetectionState) vm.objectResult).lastError;
								vm.execute(8);
								break;
							}
						case -1:
							pc = 4;
							continue;
						default:
							break;
					}
					pc = next;
				} catch (Throwable t) {
					// Handler ranges here are 24 to 28, resuming at 22, and 42 to 46, resuming at
					// 39. A failure at pc 40 has next 41, which is outside both, so it propagates
					// to the outer catch and on to the caller.
					if (next >= 24 && next <= 28) {
						pc = 22;
					} else {
						if (next < 42 || next > 46) {
							throw t;
						}
						pc = 39;
					}
					vm.objectOperand = t;
					vm.execute(70);
				}
			}
		} catch (Throwable thrown) {
			// rethrow never completes normally. The throw keyword only satisfies the compiler's
			// requirement that this path ends.
			throw rethrow(thrown);
		}
	}

	/**
	 * Works like equals, but codes -7, -5 and -3 compute a field's hash reflectively and code -11
	 * takes initialPhase. Each of these four ends with a plain switch break that gives the value
	 * to the machine through intOperand and opcode 19, and code -10 returns intResult as the hash.
	 * The loop has no per-step catch, so any failure, such as a null enum field reaching the
	 * reflective hashCode call, ends in the outer catch and yields Object's hash.
	 */
	@Override
	public int hashCode()
	{
		try {
			StackMachine vm = new StackMachine(this);
			byte key = (byte) stringTable[37];
			// The table byte at 37 decides both numbers: key | 0x3de gives the offset and offset &
			// 0xff the length. For a key of 0, these are 990 and 222.
			short offset = (short) (key | 0x3de);
			String encoded = decodeString(key, offset, (short) (offset & 0xff));
			byte[] table = stringTable;
			String parameter = decodeString((byte) table[30], (short) table[55], (short) table[30]);
			byte nameKey;
			short nameOffset;
			Object[] parts;
			try {
				Object[] args = {parameter};
				nameKey = (byte) 62;
				nameOffset = (short) 1258;
				parts = (Object[]) Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))
						.getMethod(decodeString((byte) 71, (short) 802, (short) stringTable[31]),
						Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))).invoke(encoded, args);
			} catch (Throwable t) {
				Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			int[] opcodes = new int[parts.length];
			for (int index = 0; index < parts.length; index++) {
				Object part = parts[index];
				Object boxed;
				try {
					Object[] args = {part};
					short partOffset = (short) stringTable[55];
					boxed = Class.forName(decodeString(nameKey, partOffset, (short) (partOffset + 4)))
							.getMethod(decodeString((byte) 74, (short) stringTable[95], (short) stringTable[75]),
							Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))).invoke(null, args);
				} catch (Throwable t) {
					Throwable cause = t.getCause();
					if (cause != null) {
						throw cause;
					}
					throw t;
				}
				int intValue;
				try {
					short partOffset = (short) stringTable[55];
					intValue = (Integer) Class.forName(decodeString(nameKey, partOffset, (short) (partOffset + 4)))
							.getMethod(decodeString((byte) (phase | 0x2c), (short) stringTable[233], (short) stringTable[34]), null)
							.invoke(boxed, null);
				} catch (Throwable t) {
					Throwable cause = t.getCause();
					if (cause != null) {
						throw cause;
					}
					throw t;
				}
				opcodes[index] = intValue;
			}

			// Runs the decoded opcode program on the interpreter.
			int pc = 0;
			while (true) {
				int next = pc + 1;
				// The dispatch label separates two exits. break dispatch skips straight to pc =
				// next, while a plain switch break first passes hash to the machine.
				dispatch: {
					Enum fieldValue;
					int hash;
					switch (vm.execute(opcodes[pc])) {
						case -17:
							pc = 69;
							continue;
						case -16:
							{
								vm.execute(59);
								int value = vm.intResult;
								if (value != 0 && value == 1) {
									pc = 45;
									continue;
								}
								pc = 1;
								continue;
							}
						case -15:
							pc = 70;
							continue;
						case -14:
							pc = 72;
							continue;
						case -13:
							{
								vm.execute(41);
								if (vm.intResult == 0) {
									pc = 44;
									continue;
								}
								break dispatch;
							}
						case -12:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(23);
								cachedValue = vm.intResult;
								break dispatch;
							}
						case -11:
							// Uses the shared initialPhase as the hash contribution, so the result
							// depends on what earlier programs stored there.
							hash = initialPhase;
							break;
						case -10:
							{
								vm.execute(12);
								return vm.intResult;
							}
						case -9:
							pc = 31;
							continue;
						case -8:
							pc = 29;
							continue;
						case -7:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								ZErrorState state = (ZErrorState) vm.objectResult;
								try {
									// Enum.hashCode is final and identity based, so these
									// contributions, and the final hash, can differ between JVM
									// runs even for equal states.
									hash = (Integer) ZErrorState.class.getMethod("hashCode", null)
											.invoke(state, null);
									break;
								} catch (Throwable t) {
									Throwable cause = t.getCause();
									if (cause != null) {
										throw cause;
									}
									throw t;
								}
							}
						case -6:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								fieldValue = ((DetectionState) vm.objectResult).errorState;
								vm.objectOperand = fieldValue;
								vm.execute(8);
								break dispatch;
							}
						case -5:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								ZEngineState state = (ZEngineState) vm.objectResult;
								try {
									hash = (Integer) ZEngineState.class.getMethod("hashCode", null)
											.invoke(state, null);
									break;
								} catch (Throwable t) {
									Throwable cause = t.getCause();
									if (cause != null) {
										throw cause;
									}
									throw t;
								}
							}
						case -4:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								fieldValue = ((DetectionState) vm.objectResult).engineState;
								vm.objectOperand = fieldValue;
								vm.execute(8);
								break dispatch;
							}
						case -3:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								ZCloudState state = (ZCloudState) vm.objectResult;
								try {
									hash = (Integer) ZCloudState.class.getMethod("hashCode", null)
											.invoke(state, null);
									break;
								} catch (Throwable t) {
									Throwable cause = t.getCause();
									if (cause != null) {
										throw cause;
									}
									throw t;
								}
							}
						case -2:
							{
								vm.intOperand = 1;
								vm.execute(6);
								vm.execute(7);
								fieldValue = ((DetectionState) vm.objectResult).cloudState;
								vm.objectOperand = fieldValue;
								vm.execute(8);
								break dispatch;
							}
						case -1:
							pc = 25;
							continue;
						default:
							break dispatch;
					}
					vm.intOperand = hash;
					vm.execute(19);
				}
				pc = next;
			}
		} catch (Throwable thrown) {
			return superHashCode(); // no string table: Object's hash
		}
	}

	/**
	 * Runs a program whose steps hand literal text, the three enum fields and lastError to the
	 * machine, and create and call objects whose class and method names come from the table.
	 * Nested labels route each step. break push hands objectOperand over with opcode 8, and break
	 * append makes a one-argument reflective call on a receiver and argument taken from the
	 * machine. A plain switch break calls a no-argument method on target, and break advance just
	 * moves to next. Code -20 returns objectResult as the String result, and other failures either
	 * re-enter the program or fall back to Object's form.
	 */
	@Override
	public String toString()
	{
		try {
			StackMachine vm = new StackMachine(this);
			String encoded = decodeString((byte) stringTable[37], (short) 1278, (short) 297);
			byte[] table = stringTable;
			String parameter = decodeString((byte) table[30], (short) table[55], (short) table[30]);
			byte nameKey;
			short nameOffset;
			Object[] parts;
			try {
				Object[] args = {parameter};
				nameKey = (byte) 62;
				nameOffset = (short) 1258;
				parts = (Object[]) Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))
						.getMethod(decodeString((byte) 71, (short) 802, (short) stringTable[31]),
						Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))).invoke(encoded, args);
			} catch (Throwable t) {
				Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			int[] opcodes = new int[parts.length];
			for (int index = 0; index < parts.length; index++) {
				Object part = parts[index];
				Object boxed;
				try {
					Object[] args = {part};
					short offset = (short) stringTable[55];
					boxed = Class.forName(decodeString(nameKey, offset, (short) (offset + 4)))
							.getMethod(decodeString((byte) 74, (short) stringTable[95], (short) stringTable[75]),
							Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))).invoke(null, args);
				} catch (Throwable t) {
					Throwable cause = t.getCause();
					if (cause != null) {
						throw cause;
					}
					throw t;
				}
				int intValue;
				try {
					short offset = (short) stringTable[55];
					intValue = (Integer) Class.forName(decodeString(nameKey, offset, (short) (offset + 4)))
							.getMethod(decodeString((byte) (phase | 0x2c), (short) stringTable[233], (short) stringTable[34]), null)
							.invoke(boxed, null);
				} catch (Throwable t) {
					Throwable cause = t.getCause();
					if (cause != null) {
						throw cause;
					}
					throw t;
				}
				opcodes[index] = intValue;
			}

			// Runs the decoded opcode program on the interpreter.
			int pc = 0;
			while (true) {
				int next = pc + 1;
				// Only the paths that break to handled assign failure. Every other path continues
				// the loop before reaching the range check at its end.
				Throwable failure;
				handled: {
					advance: {
						push: {
							Object receiver;
							Object argument;
							append: {
								Object target;
								short classOffset;
								short classLength;
								try {
									switch (vm.execute(opcodes[pc])) {
										case -37:
											pc = 84;
											continue;
										case -36:
											{
												vm.execute(59);
												if (vm.intResult != 33) {
													pc = 57;
													continue;
												}
												pc = 25;
												continue;
											}
										case -35:
											pc = 79;
											continue;
										case -34:
											{
												vm.execute(59);
												// The condition reduces to intResult == 59, which
												// goes to 35, with all other values going to 49.
												// Both branches continue, so the overwritten next is
												// never read.
												next = vm.intResult;
												if (next != 1 && next == 59) {
													pc = 35;
													continue;
												}
												pc = 49;
												continue;
											}
										case -33:
											pc = 74;
											continue;
										case -32:
											{
												vm.execute(59);
												if (vm.intResult != 12) {
													pc = 68;
													continue;
												}
												pc = 22;
												continue;
											}
										case -31:
											{
												vm.intOperand = 1;
												vm.execute(6);
												vm.execute(7);
												vm.intOperand = ((DetectionState) vm.objectResult).superHashCode();
												vm.execute(19);
												break advance;
											}
										case -30:
											{
												vm.execute(31);
												throw (Throwable) vm.objectResult;
											}
										case -29:
											pc = 75;
											continue;
										case -28:
											pc = 77;
											continue;
										case -27:
											{
												vm.execute(41);
												if (vm.intResult == 0) {
													pc = 66;
													continue;
												}
												break advance;
											}
										case -26:
											pc = 80;
											continue;
										case -25:
											pc = 82;
											continue;
										case -24:
											{
												vm.execute(41);
												if (vm.intResult == 0) {
													pc = 48;
													continue;
												}
												break advance;
											}
										case -23:
											{
												vm.intOperand = 1;
												vm.execute(6);
												vm.execute(23);
												cachedValue = vm.intResult;
												break advance;
											}
										case -22:
											{
												vm.intOperand = initialPhase;
												vm.execute(19);
												break advance;
											}
										case -21:
											pc = 1;
											continue;
										case -20:
											{
												vm.execute(31);
												return (String) vm.objectResult;
											}
										case -19:
											{
												vm.intOperand = 1;
												vm.execute(6);
												vm.execute(7);
												target = vm.objectResult;
												// Code -19 records target and the class name
												// position, then leaves by a plain switch break so
												// the code after the try calls a no-argument method
												// on target. With nameKey 62, the offset nameKey |
												// 0x480 is 1214 and the length offset & 0x57 is 22.
												classOffset = (short) (nameKey | 0x480);
												classLength = (short) (classOffset & 0x57);
												break;
											}
										case -18:
											{
												vm.intOperand = 2;
												vm.execute(6);
												vm.execute(7);
												Object owner = vm.objectResult;
												vm.execute(23);
												// The int from opcode 23 is narrowed to a char,
												// keeping its low 16 bits, and passed to a method
												// whose single parameter is char.
												char c = (char) vm.intResult;
												Object returned;
												try {
													Object[] args = {c};
													short offset = (short) (nameKey | 0x480);
													returned = Class.forName(decodeString(nameKey, offset, (short) (offset & 0x57)))
															.getMethod(decodeString((byte) stringTable[20], (short) (phase | 0x4e8),
															(short) stringTable[233]), char.class).invoke(owner, args);
												} catch (Throwable t1) {
													Throwable cause = t1.getCause();
													if (cause != null) {
														throw cause;
													}
													throw t1;
												}
												vm.objectOperand = returned;
												break push;
											}
										case -17:
											pc = 38;
											continue;
										case -16:
											vm.objectOperand = "";
											break push;
										case -15:
											pc = 27;
											continue;
										case -14:
											pc = 85;
											continue;
										case -13:
											pc = 87;
											continue;
										case -12:
											{
												vm.execute(4);
												if (vm.intResult == 0) {
													pc = 21;
													continue;
												}
												pc = next;
												continue;
											}
										case -11:
											{
												vm.intOperand = 1;
												vm.execute(6);
												vm.execute(7);
												vm.objectOperand = ((DetectionState) vm.objectResult).lastError;
												break push;
											}
										case -10:
											{
												vm.intOperand = 1;
												vm.execute(6);
												vm.execute(7);
												vm.objectOperand = ((DetectionState) vm.objectResult).errorState;
												break push;
											}
										case -9:
											vm.objectOperand = ", errorState=";
											break push;
										case -8:
											{
												vm.intOperand = 1;
												vm.execute(6);
												vm.execute(7);
												vm.objectOperand = ((DetectionState) vm.objectResult).engineState;
												break push;
											}
										case -7:
											vm.objectOperand = ", engineState=";
											break push;
										case -6:
											{
												vm.intOperand = 2;
												vm.execute(6);
												vm.execute(7);
												Object owner = vm.objectResult;
												vm.execute(7);
												Object item = vm.objectResult;
												Object returned;
												try {
													Object[] args = {item};
													short offset = (short) (nameKey | 0x480);
													returned = Class.forName(decodeString(nameKey, offset, (short) (offset & 0x57)))
															.getMethod(decodeString((byte) stringTable[20], (short) (phase | 0x4e8),
															(short) stringTable[233]),
															Class.forName(decodeString(nameKey, (short) 1236, (short) stringTable[63])))
															.invoke(owner, args);
												} catch (Throwable t1) {
													Throwable cause = t1.getCause();
													if (cause != null) {
														throw cause;
													}
													throw t1;
												}
												vm.objectOperand = returned;
												break push;
											}
										case -5:
											{
												vm.intOperand = 1;
												vm.execute(6);
												vm.execute(7);
												vm.objectOperand = ((DetectionState) vm.objectResult).cloudState;
												break push;
											}
										case -4:
											{
												vm.intOperand = 2;
												vm.execute(6);
												vm.execute(7);
												receiver = vm.objectResult;
												vm.execute(7);
												argument = vm.objectResult;
												break append;
											}
										case -3:
											{
												vm.objectOperand = "DetectionState{cloudState=";
												vm.execute(8);
												break advance;
											}
										case -2:
											{
												// Instantiates the class named at offset 1214
												// through its declared no-argument constructor and
												// hands the new object to the machine. An exception
												// from that constructor arrives wrapped by the
												// reflective call and is unwrapped like the others.
												short offset = (short) (nameKey | 0x480);
												short length = (short) (offset & 0x57);
												Object instance;
												try {
													instance = Class.forName(decodeString(nameKey, offset, length)).getDeclaredConstructor(null)
															.newInstance(null);
												} catch (Throwable t1) {
													Throwable cause = t1.getCause();
													if (cause != null) {
														throw cause;
													}
													throw t1;
												}
												vm.objectOperand = instance;
												vm.execute(8);
												break advance;
											}
										case -1:
											pc = 32;
											continue;
										default:
											break advance;
									}
								} catch (Throwable t1) {
									failure = t1;
									break handled;
								}
								Object text;
								try {
									text = Class.forName(decodeString(nameKey, classOffset, classLength))
											.getMethod(decodeString((byte) 72, (short) 1251, (short) stringTable[34]), null)
											.invoke(target, null);
								} catch (Throwable t1) {
									// Each step after the switch has its own try, so a failure
									// there is also captured into failure. It is then routed
									// through the same range check as failures inside the switch.
									try {
										Throwable cause = t1.getCause();
										if (cause != null) {
											throw cause;
										}
										throw t1;
									} catch (Throwable t2) {
										failure = t2;
										break handled;
									}
								}
								try {
									vm.objectOperand = text;
									vm.execute(8);
									break advance;
								} catch (Throwable t1) {
									failure = t1;
									break handled;
								}
							}
							Object appended;
							try {
								Object[] args = {argument};
								short offset = (short) (nameKey | 0x480);
								appended = Class.forName(decodeString(nameKey, offset, (short) (offset & 0x57)))
										.getMethod(decodeString((byte) stringTable[20], (short) (phase | 0x4e8), (short) stringTable[233]),
										Class.forName(decodeString(nameKey, nameOffset, (short) stringTable[63]))).invoke(receiver, args);
							} catch (Throwable t1) {
								try {
									Throwable cause = t1.getCause();
									if (cause != null) {
										throw cause;
									}
									throw t1;
								} catch (Throwable t2) {
									failure = t2;
									break handled;
								}
							}
							try {
								vm.objectOperand = appended;
							} catch (Throwable t1) {
								failure = t1;
								break handled;
							}
						}
						try {
							vm.execute(8);
						} catch (Throwable t1) {
							failure = t1;
							break handled;
						}
					}
					try {
						pc = next;
						continue;
					} catch (Throwable t1) {
						failure = t1;
					}
				}
				// Only failures whose next is 70 to 74 go to the machine with opcode 70 and resume
				// at 67. A failure at pc 71 has next 72 and resumes at 67, while one at pc 74 has
				// next 75 and is rethrown to the outer catch.
				if (next < 70 || next > 74) {
					throw failure;
				}
				vm.objectOperand = failure;
				vm.execute(70);
				pc = 67;
			}
		} catch (Throwable thrown) {
			return super.toString(); // no string table: Object's form
		}
	}

	/**
	 * Throws any Throwable, checked or not, without wrapping it. T is erased, so the cast is not
	 * checked at run time, and an unconstrained T in a throws clause is inferred as
	 * RuntimeException at the call site. The declared return type lets callers write throw
	 * rethrow(x), so the compiler sees the method end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Gives the programs and the hashCode fallback Object's identity hash; calling hashCode here
	 * instead would rerun the hashCode program.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
}
