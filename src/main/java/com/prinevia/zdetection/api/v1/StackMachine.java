/*
 * Interprets one int-coded instruction per call against a small fixed-size machine: an int stack
 * and an object stack that share one level counter, plus public operand and result fields. A
 * caller sets intOperand or objectOperand, calls execute with a code, and then reads intResult or
 * objectResult. execute returns 0 when the code matched a case and returns the code itself
 * otherwise, so the caller can handle codes this class does not know. The constructors fill object
 * slots 6 and 7, and code 6 must run before codes 23 or 7, which read through framePointer.
 */
package com.prinevia.zdetection.api.v1;

public class StackMachine {

    // Typed stacks and scratch locations
    private final int[] intStack = new int[9];
    private final long[] longStack = new long[9];
    private final float[] floatStack = new float[9];
    private final double[] doubleStack = new double[9];
    /**
     * Slots 6 and 7 hold the constructor objects, which codes 9, 5, 2, 13 and 72 push. Slot 8
     * holds the object saved by code 13 and pushed back by code 14. These slots are also levels 6
     * to 8 of the stack, so a push at those levels overwrites them.
     */
    private final Object[] objectStack = new Object[9];
    /**
     * Number of live levels, which is also the index of the next push. Each array has 9 slots, so
     * a push at stackTop 9 throws ArrayIndexOutOfBoundsException, as does reading a level below 0.
     */
    private int stackTop;
    /**
     * Read position for codes 23 and 7, each of which reads one level and then advances it. It
     * starts at -1, so those codes throw until code 6 sets it.
     */
    private int framePointer;

    // Scratch locations
    public int intResult;
    /**
     * Object output, written by code 31 from the top level and by code 7 from framePointer.
     */
    public Object objectResult;
    public long longSlot;
    public float floatSlot;
    public double doubleSlot, altDoubleSlot;
    public long scratchLong;
    public float scratchFloat;
    /**
     * Int input, read by code 19 (which pushes it) and code 6 (which uses it as a count of levels
     * to drop). Set it before calling execute.
     */
    public int intOperand;
    /**
     * Object input, read by code 8 (which pushes it) and code 70 (which makes it the only level).
     */
    public Object objectOperand;

    /**
     * Initializes a new instance of the StackMachine class with the given object
     * placed in object slot 6.
     */
    public StackMachine(Object object8) {
        this.objectStack[6] = object8;
        // With stackTop at 0 every level is free, so a later push that reaches level 6 or 7
        // replaces the object set here.
        this.stackTop = 0;
        this.framePointer = -1;
    }

    /**
     * Initializes a new instance of the StackMachine class with the given objects
     * placed in object slots 6 and 7.
     */
    public StackMachine(Object object6, Object object7) {
        this.objectStack[6] = object6;
        this.objectStack[7] = object7;
        this.stackTop = 0;
        this.framePointer = -1;
    }

    /**
     * Executes a single stack instruction. Returns 0 when the code was handled,
     * otherwise the code itself.
     */
    public int execute(int stackCode) {
        // Each case works in place on the top levels. In the examples below, stacks are listed
        // bottom to top and show only the levels a case touches.
        switch(stackCode) {
            case 23: {
                // Reads the level at framePointer and then advances it, so repeated calls walk
                // upward through the levels that code 6 dropped. framePointer is not checked
                // against stackTop.
                this.intResult = this.intStack[this.framePointer++];
                break;
            }
            case 57: {
                // Subtracts, then duplicates: [a, b] becomes [a-b, a-b], e.g. [9, 4] becomes [5,
                // 5]. A store to stackTop++ fixes its index before the right side is read, so the
                // right side's stackTop - 2 is the old top.
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] - this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                break;
            }
            case 16: {
                // Pushes 2 and takes the remainder, leaving a % 2. Java's % keeps the dividend's
                // sign, so -7 gives -1, not 1.
                this.intStack[this.stackTop++] = 2;
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] % this.intStack[this.stackTop];
                break;
            }
            case 30: {
                // Same pattern with 128: 300 becomes 44 and -300 becomes -44.
                this.intStack[this.stackTop++] = 128;
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] % this.intStack[this.stackTop];
                break;
            }
            case 46: {
                // Duplicates the top and pushes 128: [a] becomes [a, a, 128].
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop++] = 128;
                break;
            }
            case 108: {
                // Constant pushes like this one write only the int slot of the new level.
                this.intStack[this.stackTop++] = 79;
                break;
            }
            case 11: {
                this.intStack[this.stackTop++] = 0;
                break;
            }
            case 102: {
                // XOR with -1 flips every bit, so a becomes ~a; for example, 5 becomes -6.
                this.intStack[this.stackTop++] = -1;
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] ^ this.intStack[this.stackTop];
                break;
            }
            case 59: {
                // Pops the top int into intResult. The value stays in the array but now sits above
                // stackTop.
                this.intResult = this.intStack[--this.stackTop];
                break;
            }
            case 8: {
                // Pushes objectOperand; the int slot at this level keeps its old value.
                this.objectStack[this.stackTop++] = this.objectOperand;
                break;
            }
            case 13: {
                // Moves the top object into slot 8 and puts object slot 6's value at that level,
                // so stackTop is unchanged. Code 14 can push the saved object back later.
                this.stackTop--;
                this.objectStack[8] = this.objectStack[this.stackTop];
                this.objectStack[this.stackTop] = null;
                this.objectStack[this.stackTop++] = this.objectStack[6];
                break;
            }
            case 79: {
                // Takes the remainder of the top two, then drops one more level and clears its
                // object. Both levels are gone, and a % b sits at index stackTop, where the next
                // push overwrites it.
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] % this.intStack[this.stackTop];
                this.stackTop--;
                this.objectStack[this.stackTop] = null;
                break;
            }
            case 31: {
                // Copies the top object out and clears its slot without lowering stackTop, so the
                // level stays live with a null object and its int intact.
                this.objectResult = this.objectStack[this.stackTop - 1];
                this.objectStack[this.stackTop - 1] = null;
                break;
            }
            case 29: {
                // Duplicates the top int: [a] becomes [a, a].
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                break;
            }
            case 80: {
                this.intStack[this.stackTop++] = 97;
                break;
            }
            case 71: {
                // Inserts 31 under the top: [v] becomes [31, v], and v is also left in int slot 7.
                this.stackTop--;
                this.intStack[7] = this.intStack[this.stackTop];
                this.stackTop++;
                this.intStack[this.stackTop - 1] = 31;
                this.stackTop++;
                this.intStack[this.stackTop - 1] = this.intStack[7];
                break;
            }
            case 64: {
                this.intStack[this.stackTop++] = 22;
                break;
            }
            case 89: {
                // Pushes the value last stored in int slot 7.
                this.intStack[this.stackTop++] = this.intStack[7];
                break;
            }
            case 95: {
                this.intStack[this.stackTop++] = 30;
                break;
            }
            case 88: {
                this.intStack[this.stackTop++] = 118;
                break;
            }
            case 14: {
                this.objectStack[this.stackTop++] = this.objectStack[8];
                break;
            }
            case 40: {
                // [a, b] becomes [a-b, a-b, 128]; for example, [10, 3] gives [7, 7, 128].
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] - this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop++] = 128;
                break;
            }
            case 91: {
                this.intStack[this.stackTop++] = 2;
                this.intStack[this.stackTop++] = 2;
                break;
            }
            case 53: {
                this.intStack[this.stackTop++] = 117;
                break;
            }
            case 1: {
                // Pops two levels at once and clears both object slots before comparing, so the
                // stack no longer references either object.
                this.stackTop -= 2;
                Object object2_val = this.objectStack[this.stackTop];
                this.objectStack[this.stackTop] = null;
                Object object_val = this.objectStack[this.stackTop + 1];
                this.objectStack[this.stackTop + 1] = null;
                // intResult is 1 when both objects are the same reference and 0 otherwise;
                // code 10 gives the opposite sense.
                this.intResult = object2_val != object_val ? 0 : 1;
                break;
            }
            case 24: {
                // Pops the top int and sets intResult to 1 when it was 0, which inverts a 0/1
                // flag. Code 41 makes the opposite test.
                this.stackTop--;
                this.intResult = this.intStack[this.stackTop] == 0 ? 1 : 0;
                break;
            }
            case 69: {
                this.intStack[this.stackTop++] = 92;
                break;
            }
            case 85: {
                // Negates the top, then XORs it into the level below: [a, b] becomes a ^ -b, e.g.
                // [6, 1] gives 6 ^ -1 = -7.
                this.intStack[this.stackTop - 1] = -this.intStack[this.stackTop - 1];
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] ^ this.intStack[this.stackTop];
                break;
            }
            case 99: {
                this.intStack[this.stackTop++] = 99;
                break;
            }
            case 100: {
                // Same shape as code 79 with a fixed divisor of 2: after the drop, a % 2 is left
                // at index stackTop.
                this.intStack[this.stackTop++] = 2;
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] % this.intStack[this.stackTop];
                this.stackTop--;
                this.objectStack[this.stackTop] = null;
                break;
            }
            case 62: {
                this.intStack[this.stackTop++] = 23;
                break;
            }
            case 105: {
                // Rotate the top three ints, drop the top, then OR
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop - 2] = this.intStack[this.stackTop - 3];
                this.intStack[this.stackTop - 3] = this.intStack[this.stackTop - 4];
                this.intStack[this.stackTop - 4] = this.intStack[this.stackTop - 1];
                // After the rotation, [a, b, c] reads [c, a, b]. These two drops and the OR then
                // give [c, a | b]; for example, [1, 4, 2] becomes [2, 5].
                this.stackTop--;
                this.objectStack[this.stackTop] = null;
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] | this.intStack[this.stackTop];
                break;
            }
            case 86: {
                this.stackTop--;
                // Unsigned right shift, which fills with zeros and uses only the low 5 bits of the
                // count: [-8, 28] gives 15.
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] >>> this.intStack[this.stackTop];
                break;
            }
            case 78: {
                this.stackTop--;
                // Copies the top into int slot 7 and pushes it back, so the stack itself is
                // unchanged.
                this.intStack[7] = this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = this.intStack[7];
                break;
            }
            case 21: {
                this.stackTop--;
                // [a, b] becomes [a+b, a+b, 128], with int overflow wrapping.
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] + this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop++] = 128;
                break;
            }
            case 28: {
                this.stackTop--;
                // [a, b] becomes a - b - 1; for example, [10, 3] gives 6.
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] - this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = 1;
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] - this.intStack[this.stackTop];
                break;
            }
            case 76: {
                // [x, a, b] becomes [x, 31] with a - b saved in int slot 7; for example, [0, 9, 4]
                // leaves 5 in slot 7.
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] - this.intStack[this.stackTop];
                this.stackTop--;
                this.intStack[7] = this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = 31;
                break;
            }
            case 75: {
                // Drops the top level and clears its object, then [a, b] beneath it becomes [a-b,
                // 1].
                this.stackTop--;
                this.objectStack[this.stackTop] = null;
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] - this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = 1;
                break;
            }
            case 92: {
                this.intStack[this.stackTop++] = 73;
                break;
            }
            case 32: {
                this.objectStack[this.stackTop++] = null;
                break;
            }
            case 37: {
                this.intStack[this.stackTop++] = 1;
                // Shifts the top left by 1, doubling it with int overflow: 3 becomes 6, and
                // 0x40000000 becomes Integer.MIN_VALUE.
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] << this.intStack[this.stackTop];
                break;
            }
            case 82: {
                // [v] becomes [28, v], and v is also left in int slot 7.
                this.stackTop--;
                this.intStack[7] = this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = 28;
                this.intStack[this.stackTop++] = this.intStack[7];
                break;
            }
            case 39: {
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] ^ this.intStack[this.stackTop];
                break;
            }
            case 43: {
                // Duplicate the top two ints
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 3];
                // Each store reads stackTop - 3 after its own increment, so both copies come from
                // the original pair: [a, b] becomes [a, b, a, b].
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 3];
                break;
            }
            case 48: {
                // [a, b] becomes [a, b, a & -b]; for example, [13, 4] gives [13, 4, 12].
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 3];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 3];
                this.intStack[this.stackTop - 1] = -this.intStack[this.stackTop - 1];
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] & this.intStack[this.stackTop];
                break;
            }
            case 52: {
                // [a, b] becomes [a & b, a, b, a & b]. The AND is formed on a copied pair, and its
                // value is then copied below the three levels under it; for example, [6, 3] gives
                // [2, 6, 3, 2].
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 3];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 3];
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] & this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop - 2] = this.intStack[this.stackTop - 3];
                this.intStack[this.stackTop - 3] = this.intStack[this.stackTop - 4];
                this.intStack[this.stackTop - 4] = this.intStack[this.stackTop - 1];
                break;
            }
            case 12: {
                // Copies the top int to intResult without popping it.
                this.intResult = this.intStack[this.stackTop - 1];
                break;
            }
            case 45: {
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] + this.intStack[this.stackTop];
                break;
            }
            case 63: {
                this.intStack[this.stackTop++] = 56;
                break;
            }
            case 34: {
                // [x] becomes [x, -83, x, -83], because the pair copy reads x and the negated
                // constant.
                this.intStack[this.stackTop++] = 83;
                this.intStack[this.stackTop - 1] = -this.intStack[this.stackTop - 1];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 3];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 3];
                break;
            }
            case 25: {
                this.intStack[this.stackTop++] = 75;
                this.intStack[this.stackTop - 1] = -this.intStack[this.stackTop - 1];
                break;
            }
            case 47: {
                this.intStack[this.stackTop++] = 121;
                this.intStack[this.stackTop - 1] = -this.intStack[this.stackTop - 1];
                break;
            }
            case 20: {
                this.intStack[this.stackTop++] = 27;
                break;
            }
            case 73: {
                this.intStack[this.stackTop++] = -1;
                break;
            }
            case 51: {
                this.intStack[this.stackTop++] = 19;
                break;
            }
            case 97: {
                this.intStack[this.stackTop++] = 1;
                break;
            }
            case 106: {
                // [a] becomes [a, a % 128], keeping the original under its remainder.
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop++] = 128;
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] % this.intStack[this.stackTop];
                break;
            }
            case 41: {
                this.stackTop--;
                this.intResult = this.intStack[this.stackTop] != 0 ? 1 : 0;
                break;
            }
            case 87: {
                this.stackTop--;
                // Pops the top int into int slot 7, where codes 89 and 77 can read it.
                this.intStack[7] = this.intStack[this.stackTop];
                break;
            }
            case 4: {
                // Pops one level, clears its object, and sets intResult to 1 when that object was
                // non-null.
                this.stackTop--;
                Object object_val = this.objectStack[this.stackTop];
                this.objectStack[this.stackTop] = null;
                this.intResult = object_val == null ? 0 : 1;
                break;
            }
            case 10: {
                this.stackTop -= 2;
                Object object_val = this.objectStack[this.stackTop];
                this.objectStack[this.stackTop] = null;
                Object object2_val = this.objectStack[this.stackTop + 1];
                this.objectStack[this.stackTop + 1] = null;
                // Compares references with ==, not equals, so two distinct but equal strings give
                // 1.
                this.intResult = object_val == object2_val ? 0 : 1;
                break;
            }
            case 9: {
                this.objectStack[this.stackTop++] = this.objectStack[6];
                break;
            }
            case 5: {
                this.objectStack[this.stackTop++] = this.objectStack[7];
                break;
            }
            case 2: {
                // Pushes slot 6 and then slot 7, so slot 7's object ends up on top.
                this.objectStack[this.stackTop++] = this.objectStack[6];
                this.objectStack[this.stackTop++] = this.objectStack[7];
                break;
            }
            case 72: {
                // [a, b] becomes a * b. The level above is then reused for object slot 6, so the
                // new top level pairs that object with the stale int b.
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] * this.intStack[this.stackTop];
                this.objectStack[this.stackTop++] = this.objectStack[6];
                break;
            }
            case 36: {
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] | this.intStack[this.stackTop];
                break;
            }
            case 68: {
                this.intStack[this.stackTop++] = 52;
                break;
            }
            case 17: {
                // Pops one level and clears its object; the int there is left as it is.
                this.objectStack[--this.stackTop] = null;
                break;
            }
            case 3: {
                this.intStack[this.stackTop++] = 1;
                break;
            }
            case 104: {
                // [b] becomes [b, 67, b & 67]; for example, [5] gives [5, 67, 1].
                this.intStack[this.stackTop++] = 67;
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 3];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 3];
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] & this.intStack[this.stackTop];
                break;
            }
            case 35: {
                this.intStack[this.stackTop - 1] = -this.intStack[this.stackTop - 1];
                break;
            }
            case 15: {
                this.intStack[this.stackTop++] = 2;
                break;
            }
            case 42: {
                this.intStack[this.stackTop++] = 113;
                break;
            }
            case 33: {
                // Replaces the top object with the length of the int[] it holds, stored in the
                // same level's int slot. The slot is cleared before the cast, so a null or
                // non-int[] object throws NullPointerException or ClassCastException with the slot
                // already emptied.
                Object array = this.objectStack[this.stackTop - 1];
                this.objectStack[this.stackTop - 1] = null;
                this.intStack[this.stackTop - 1] = ((int[]) array).length;
                break;
            }
            case 27: {
                // [x, a, b] becomes [a ^ b]. The XOR result swaps with x, and the level then
                // holding x is dropped; for example, [7, 5, 3] gives [6].
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] ^ this.intStack[this.stackTop];
                int swapped = this.intStack[this.stackTop - 1];
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop - 2] = swapped;
                this.stackTop--;
                this.objectStack[this.stackTop] = null;
                break;
            }
            case 6: {
                // Lowers stackTop by the caller-set intOperand and starts framePointer at the new
                // top. A intOperand larger than stackTop leaves both negative, and the next push or
                // read throws.
                this.framePointer = this.stackTop -= this.intOperand;
                break;
            }
            case 54: {
                // [a] becomes [a, ~a]; for example, [5] gives [5, -6].
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop++] = -1;
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] ^ this.intStack[this.stackTop];
                break;
            }
            case 107: {
                this.intStack[this.stackTop++] = 36;
                break;
            }
            case 74: {
                // [x, a, b] becomes [a ^ b, x]. Unlike code 27, no level is dropped.
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] ^ this.intStack[this.stackTop];
                int swapped = this.intStack[this.stackTop - 1];
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop - 2] = swapped;
                break;
            }
            case 60: {
                this.intStack[this.stackTop++] = 75;
                break;
            }
            case 61: {
                this.intStack[this.stackTop++] = 83;
                break;
            }
            case 58: {
                this.intStack[this.stackTop++] = 128;
                break;
            }
            case 77: {
                // Multiplies the top by int slot 7, with overflow wrapping; for example, a top of
                // 6 with slot 7 holding 4 gives 24.
                this.intStack[this.stackTop++] = this.intStack[7];
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] * this.intStack[this.stackTop];
                break;
            }
            case 38: {
                // [a, b, c] becomes [c, a, b]. c is copied above and shifted into the third level,
                // and the copy's level is then dropped with its object cleared; for example, [1,
                // 2, 3] gives [3, 1, 2].
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop - 2] = this.intStack[this.stackTop - 3];
                this.intStack[this.stackTop - 3] = this.intStack[this.stackTop - 4];
                this.intStack[this.stackTop - 4] = this.intStack[this.stackTop - 1];
                this.stackTop--;
                this.objectStack[this.stackTop] = null;
                break;
            }
            case 7: {
                // Takes the object at framePointer, clears that slot and advances framePointer,
                // mirroring code 23 for objects.
                this.objectResult = this.objectStack[this.framePointer];
                this.objectStack[this.framePointer++] = null;
                break;
            }
            case 65: {
                this.intStack[this.stackTop++] = 49;
                break;
            }
            case 81: {
                // [a, b, c] becomes [s, s] with s = a + (b | c); for example, [1, 4, 2] gives [7,
                // 7].
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] | this.intStack[this.stackTop];
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] + this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                break;
            }
            case 67: {
                this.intStack[this.stackTop++] = 12;
                break;
            }
            case 44: {
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] & this.intStack[this.stackTop];
                break;
            }
            case 50: {
                // Drops the top level, clearing its object, then negates the int beneath: [a, b]
                // becomes [-a].
                this.stackTop--;
                this.objectStack[this.stackTop] = null;
                this.intStack[this.stackTop - 1] = -this.intStack[this.stackTop - 1];
                break;
            }
            case 18:
                // Handled as a no-op, so it returns 0 without touching any state.
                break;
            case 19: {
                this.intStack[this.stackTop++] = this.intOperand;
                break;
            }
            case 22: {
                // Plain remainder. A zero divisor throws ArithmeticException, and by then the
                // stack has already dropped a level.
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] % this.intStack[this.stackTop];
                break;
            }
            case 26: {
                // [a] becomes [a, -a, -1].
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop - 1] = -this.intStack[this.stackTop - 1];
                this.intStack[this.stackTop++] = -1;
                break;
            }
            case 49: {
                // Rotate the top three ints
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                // Leaves four levels where there were three: [a, b, c] becomes [c, a, b, c]; for
                // example, [1, 2, 3] gives [3, 1, 2, 3].
                this.intStack[this.stackTop - 2] = this.intStack[this.stackTop - 3];
                this.intStack[this.stackTop - 3] = this.intStack[this.stackTop - 4];
                this.intStack[this.stackTop - 4] = this.intStack[this.stackTop - 1];
                break;
            }
            case 55: {
                // [a, b] becomes [b] after a swap and a drop of the top level, whose object is
                // cleared; for example, [4, 9] gives [9].
                int swapped = this.intStack[this.stackTop - 1];
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop - 2] = swapped;
                this.stackTop--;
                this.objectStack[this.stackTop] = null;
                break;
            }
            case 56: {
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] - this.intStack[this.stackTop];
                break;
            }
            case 66: {
                this.intStack[this.stackTop++] = 81;
                break;
            }
            case 70: {
                // Clear the object stack and start over with the shared object
                for (int i = this.stackTop - 1; i >= 0; i--) {
                    this.objectStack[i] = null;
                }
                // Only object slots below the old stackTop are cleared. The ints and framePointer
                // keep their values, and objectOperand becomes level 0.
                this.stackTop = 0;
                this.objectStack[this.stackTop++] = this.objectOperand;
                break;
            }
            case 83: {
                // [a, b] becomes [a | b, 1].
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] | this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = 1;
                break;
            }
            case 84: {
                // [w, x, y, s] becomes [y << s, w, x]. The shift result rotates to the bottom of
                // the three, and the spare level is dropped with its object cleared; for example,
                // [1, 2, 3, 2] gives [12, 1, 2].
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] << this.intStack[this.stackTop];
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop - 2] = this.intStack[this.stackTop - 3];
                this.intStack[this.stackTop - 3] = this.intStack[this.stackTop - 4];
                this.intStack[this.stackTop - 4] = this.intStack[this.stackTop - 1];
                this.stackTop--;
                this.objectStack[this.stackTop] = null;
                break;
            }
            case 90: {
                this.intStack[this.stackTop++] = 125;
                break;
            }
            case 93: {
                this.intStack[this.stackTop++] = 5;
                this.intStack[this.stackTop++] = 2;
                this.intStack[this.stackTop - 1] = -this.intStack[this.stackTop - 1];
                break;
            }
            case 94: {
                this.intStack[this.stackTop++] = 119;
                break;
            }
            case 96: {
                this.intStack[this.stackTop++] = 59;
                break;
            }
            case 98: {
                this.intStack[this.stackTop++] = 33;
                break;
            }
            case 101: {
                // Pushes 89 and then a copy of it, leaving [89, 89].
                this.intStack[this.stackTop++] = 89;
                this.intStack[this.stackTop++] = this.intStack[this.stackTop - 2];
                break;
            }
            case 103: {
                // [x, a, b] becomes [x - b]. After the swap, a is on top and its level is dropped,
                // then b is subtracted from x; for example, [10, 2, 3] gives 7.
                int swapped = this.intStack[this.stackTop - 1];
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 2];
                this.intStack[this.stackTop - 2] = swapped;
                this.stackTop--;
                this.objectStack[this.stackTop] = null;
                this.stackTop--;
                this.intStack[this.stackTop - 1] = this.intStack[this.stackTop - 1] - this.intStack[this.stackTop];
                break;
            }
            default:
                // Unmatched codes come back unchanged so the caller can dispatch them. Code 0 has
                // no case, so it also returns 0.
                return stackCode;
        }
        return 0;
    }
}
