/**
 * Runs compact bytecode routines for a BattleScene, reading operands from parallel per-byte arrays
 * and acting on the scene, its fighters and the counters array. allocate must run before any
 * interpreter is built, because the constructor captures the static valueBank and sharedBank as
 * banks 1 and 2, with scriptVars as bank 0 and banks 3 and 4 filled through setBank. setProgram
 * supplies the code and start picks a routine. execute then decodes each instruction's operands,
 * dispatches on the opcode held in the low 7 bits of its first flag byte, and stores the opcode's
 * result in valueBank at the opcode's own index, so scripts read the last result of opcode n from
 * bank 1 slot n.
 */
public final class ScriptInterpreter {
    private byte[] opTypes;     // operand type/bank for each slot
    private byte[] opValues;    // operand value bytes
    private short[] offsets;    // instruction start offset per routine index
    private byte[] opFlags;     // 0 = more operands follow
    private BattleScene host;

    /**
     * Assigned from outside. Slot 1 selects the acting fighter (1 for left, anything else for
     * right), slot 3 scales the steps of opcodes 45 and 47, slots 4 and 5 are the pair passed to
     * addEffect, and slot 16 is kept within 0 to 50.
     */
    public int[] counters;
    public int[] scriptVars;    // [8] index 0 = routine index
    private int instrIdx;       // current instruction offset
    private boolean ended;
    private boolean running;
    /**
     * Indexed by an operand's type byte whenever that byte is not one of the literal types 32, 48,
     * 64 or 80.
     */
    private int[][] banks;
    /**
     * One-slot bank 2, common to every interpreter.
     */
    public static int[] sharedBank;

    /**
     * Bank 1, with 128 slots, one for each opcode value the low 7 bits can hold; it is shared by
     * all interpreters, so a result written by one is visible to the others.
     */
    private static int[] valueBank;
    /**
     * Scratch for the instruction being decoded, shared by every instance and sized for at most 8
     * operands. operandIndexes is filled only for bank operands, which is what lets opcodes write
     * back to an operand's slot.
     */
    private static int[] operandValues;
    private static byte[] operandTypes;
    private static byte[] operandIndexes;
    private static int operandCount;

    public static void allocate() {
        sharedBank = new int[1];
        valueBank = new int[0x80];
        operandValues = new int[8];
        operandTypes = new byte[8];
        operandIndexes = new byte[8];
    }

    public ScriptInterpreter(BattleScene parent) {
        host = parent;
        scriptVars = new int[8];
        banks = new int[5][];
        banks[1] = valueBank;
        banks[2] = sharedBank;
        banks[0] = scriptVars;
    }

    public final void clear() {
        counters = null;
        scriptVars = null;
        banks = null;
        offsets = null;
        opFlags = null;
        opTypes = null;
        opValues = null;
    }

    /**
     * Routine r occupies offsets[r] up to offsets[r + 1], so offsets needs one more entry than
     * there are routines.
     */
    public final void setProgram(int unused, short[] offsets, byte[] flags, byte[] types, byte[] values) {
        this.offsets = offsets;
        this.opFlags = flags;
        this.opTypes = types;
        this.opValues = values;
    }

    public final void setBank(int bank, int[] data) {
        banks[bank] = data;
    }

    /**
     * Resets the loop counter and the wait count and sets the target override to -1, so any
     * routine switch forgets a pending setTargetValue.
     */
    public final void start(int routine) {
        scriptVars[0] = routine;
        instrIdx = offsets[routine];
        scriptVars[1] = 0;
        scriptVars[3] = 0;
        scriptVars[2] = -1;
    }

    /**
     * Makes the next opcode 5 restart at this routine instead of at its operand.
     */
    public final void setTargetValue(int target) {
        scriptVars[2] = target;
    }

    // Runs instructions until one without the continue flag or the end of the routine.
    public final void execute() {
        // Opcode 40 sets a wait count; each later call uses up one unit and returns without
        // running, so a wait of 3 skips the next three calls.
        if (scriptVars[3] > 0) {
            scriptVars[3]--;
            return;
        }
        running = true;
        // A flag byte with its high bit set (negative) or opcode 0 ends the call after that
        // instruction.
        while (running) {
            // Reaching the next routine's first offset ends this routine; every later call returns
            // here until start is called again.
            ended = instrIdx >= offsets[scriptVars[0] + 1];
            if (ended) {
                return;
            }
            byte flags = opFlags[instrIdx];
            operandCount = 0;
            // Operands are read until the next position has a nonzero flag, which marks the start
            // of the next instruction.
            do {
                switch (opTypes[instrIdx]) {
                case 32:
                    operandValues[operandCount] = 0xff & opValues[instrIdx];
                    operandTypes[operandCount] = opTypes[instrIdx];
                    instrIdx++;
                    break;
                case 48:
                    operandValues[operandCount] = opValues[instrIdx];
                    operandTypes[operandCount] = opTypes[instrIdx];
                    instrIdx++;
                    break;
                case 64:
                    // Big-endian 16-bit operand over two value bytes, sign-extended by the short
                    // cast; for example, bytes 0xFF and 0xFE give -2.
                    operandValues[operandCount] = (short) (((0xff & opValues[instrIdx]) << 8) + (0xff & opValues[instrIdx + 1]));
                    operandTypes[operandCount] = opTypes[instrIdx];
                    instrIdx += 2;
                    break;
                case 80:
                    operandValues[operandCount] = ((0xff & opValues[instrIdx]) << 24) | ((0xff & opValues[instrIdx + 1]) << 16) | ((0xff & opValues[instrIdx + 2]) << 8) | (0xff & opValues[instrIdx + 3]);
                    operandTypes[operandCount] = opTypes[instrIdx];
                    instrIdx += 4;
                    break;
                default:
                    // Any other type names a bank and the value byte is the slot; for example,
                    // type 0 with value 4 reads scriptVars[4].
                    operandValues[operandCount] = banks[opTypes[instrIdx]][opValues[instrIdx]];
                    operandTypes[operandCount] = opTypes[instrIdx];
                    operandIndexes[operandCount] = opValues[instrIdx];
                    instrIdx++;
                    break;
                }
                operandCount++;
            } while (opFlags[instrIdx] == 0);

            int result = 0;
            // A signed flag byte is positive only when its high bit is clear, and only then does
            // the loop continue.
            running = flags > 0;
            switch (flags & 0x7f) {
            case 0:
                running = false;
                break;
            case 5:
                // Restarts at the routine set by setTargetValue, or at operand 0 when none is set;
                // start then clears the override again.
                if (scriptVars[2] < 0) {
                    start(operandValues[0]);
                } else {
                    start(scriptVars[2]);
                }
                break;
            case 6:
                scriptVars[1] = operandValues[0];
                break;
            case 7:
                scriptVars[1] = 0;
                break;
            case 8:
                // Jump targets are offsets from the routine's start. If opcode 6 set a count of 3,
                // the jump back is taken when the count drops to 2 and to 1 and skipped at 0, so
                // the body runs three times.
                if (--scriptVars[1] > 0) {
                    instrIdx = offsets[scriptVars[0]] + operandValues[0];
                }
                break;
            case 9:
                if (operandCount == 1) {
                    result = Math.abs(operandValues[0]);
                } else {
                    banks[operandTypes[1]][operandIndexes[1]] = Math.abs(operandValues[0]);
                }
                break;
            case 10:
                // With two operands the sum is only this opcode's result in valueBank; with a
                // third, bank operand it goes into that operand's slot and valueBank[10] gets 0.
                // For example, 5 and 7 give 12 in valueBank[10], or in scriptVars[4] when the
                // third operand is bank 0 slot 4. Opcodes 9 to 31 follow the same pattern.
                if (operandCount == 2) {
                    result = operandValues[0] + operandValues[1];
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] + operandValues[1];
                }
                break;
            case 11:
                if (operandCount == 2) {
                    result = operandValues[0] - operandValues[1];
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] - operandValues[1];
                }
                break;
            case 12:
                if (operandCount == 2) {
                    result = operandValues[0] * operandValues[1];
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] * operandValues[1];
                }
                break;
            case 13:
                if (operandCount == 2) {
                    result = operandValues[0] / operandValues[1];
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] / operandValues[1];
                }
                break;
            case 14:
                if (operandCount == 2) {
                    result = operandValues[0] % operandValues[1];
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] % operandValues[1];
                }
                break;
            case 15:
                if (operandCount == 2) {
                    result = operandValues[0] == operandValues[1] ? 1 : 0;
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] == operandValues[1] ? 1 : 0;
                }
                break;
            case 16:
                if (operandCount == 2) {
                    result = operandValues[0] < operandValues[1] ? 1 : 0;
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] < operandValues[1] ? 1 : 0;
                }
                break;
            case 17:
                if (operandCount == 2) {
                    result = operandValues[0] > operandValues[1] ? 1 : 0;
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] > operandValues[1] ? 1 : 0;
                }
                break;
            case 18:
                if (operandCount == 2) {
                    result = operandValues[0] <= operandValues[1] ? 1 : 0;
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] <= operandValues[1] ? 1 : 0;
                }
                break;
            case 19:
                if (operandCount == 2) {
                    result = operandValues[0] >= operandValues[1] ? 1 : 0;
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] >= operandValues[1] ? 1 : 0;
                }
                break;
            case 24:
                if (operandCount == 2) {
                    result = operandValues[0] | operandValues[1];
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] | operandValues[1];
                }
                break;
            case 26:
                if (operandCount == 2) {
                    result = operandValues[0] & ~operandValues[1];
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = operandValues[0] & ~operandValues[1];
                }
                break;
            case 30:
                if (operandCount == 2) {
                    // Picks 4-bit digit number operandValues[1], counted from the low end; for
                    // example, 0x1234 with 1 gives 3.
                    result = (operandValues[0] >>> (operandValues[1] << 2)) & 0xf;
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = (operandValues[0] >>> (operandValues[1] << 2)) & 0xf;
                }
                break;
            case 31:
                if (operandCount == 2) {
                    result = GameCanvas.randomRange(operandValues[0], operandValues[1]);
                } else {
                    banks[operandTypes[2]][operandIndexes[2]] = GameCanvas.randomRange(operandValues[0], operandValues[1]);
                }
                break;
            case 32:
                if (operandValues[0] <= 0) {
                    instrIdx = offsets[scriptVars[0]] + operandValues[1];
                }
                break;
            case 33:
                if (operandValues[0] > 0) {
                    instrIdx = offsets[scriptVars[0]] + operandValues[1];
                }
                break;
            case 34:
                // The result is operand 1 when operand 0 is positive, otherwise operand 2.
                result = operandValues[0] > 0 ? operandValues[1] : operandValues[2];
                break;
            case 35:
                // Two operands store into the first operand's own bank slot; three operands give
                // the bank and the slot as plain numbers.
                if (operandCount == 2) {
                    banks[operandTypes[0]][operandIndexes[0]] = operandValues[1];
                } else {
                    banks[operandValues[0]][operandValues[1]] = operandValues[2];
                }
                break;
            case 37:
                result = operandValues[0];
                break;
            case 38:
                // valueBank slot 0x25 holds the result of opcode 37. Two operands jump unless it
                // equals operand 0; three fall through only when operand 0 < value <= operand 1,
                // and otherwise jump to operand 2.
                if (operandCount == 2) {
                    if (operandValues[0] != valueBank[0x25]) {
                        instrIdx = offsets[scriptVars[0]] + operandValues[1];
                    }
                } else if (operandValues[0] < valueBank[0x25] && operandValues[1] >= valueBank[0x25]) {
                    break;
                } else {
                    instrIdx = offsets[scriptVars[0]] + operandValues[2];
                }
                break;
            case 39:
                instrIdx = offsets[scriptVars[0]] + operandValues[0];
                break;
            case 40:
                scriptVars[3] = operandValues[0];
                break;
            case 42:
                counters[2] = operandValues[0];
                break;
            case 43:
                // Steps counters[2] through the range from operand 0 to operand 1 and wraps; for
                // example, range 2 to 4 goes 2, 3, 4, 2.
                if (++counters[2] > operandValues[1]) {
                    counters[2] = operandValues[0];
                }
                if (counters[2] < operandValues[0]) {
                    counters[2] = operandValues[0];
                }
                break;
            case 44:
                counters[4] = operandValues[0];
                counters[5] = operandValues[1];
                break;
            case 45:
                counters[4] += counters[3] * operandValues[0];
                result = counters[4];
                break;
            case 46:
                counters[5] += operandValues[0];
                // Opcodes 46 and 47 never leave counters[5] positive.
                if (counters[5] > 0) {
                    counters[5] = 0;
                }
                result = counters[5];
                break;
            case 47:
                counters[4] += counters[3] * operandValues[0];
                counters[5] += operandValues[1];
                if (counters[5] > 0) {
                    counters[5] = 0;
                }
                result = counters[4];
                break;
            case 50:
                // Two operands set counters 18 and 17; one operand sets only counter 17.
                if (operandCount == 2) {
                    counters[0x12] = operandValues[0];
                    counters[0x11] = operandValues[1];
                } else {
                    counters[0x11] = operandValues[0];
                }
                break;
            case 51:
                host.spawnLinked(counters[1] == 1 ? host.leftFighter : host.rightFighter, operandValues[0], operandValues[1], operandValues[2]);
                break;
            case 52:
                // Three operands spawn for the acting fighter. Otherwise four operands spawn from
                // sharedPack, and the new unit, if any, goes on layer 1.
                if (operandCount == 3) {
                    host.spawnPublicUnit(counters[1] == 1 ? host.leftFighter : host.rightFighter, operandValues[0], operandValues[1], operandValues[2]);
                    break;
                }
                Fighter newUnit;
                if ((newUnit = host.spawnUnit(host.sharedPack, operandValues[0], operandValues[1], operandValues[2], operandValues[3])) != null) {
                    newUnit.layer = 1;
                }
                break;
            case 53:
                counters[0x10] = GameCanvas.clamp(counters[0x10] + operandValues[0], 0, 50);
                break;
            case 54:
                host.triggerShake();
                break;
            case 55:
                host.units[operandValues[0]].release();
                break;
            case 56:
                (counters[1] == 1 ? host.leftFighter : host.rightFighter).resetOpponent();
                break;
            case 57:
                host.addEffect(operandValues[0], counters[4], counters[5], counters[3]);
                break;
            case 58:
                Fighter spawned;
                if ((spawned = host.spawnUnit(host.stagePack, operandValues[0], operandValues[1], operandValues[2], operandValues[3])) != null) {
                    spawned.layer = 1;
                }
                break;
            case 59:
                result = host.pickDirection(host.units[counters[1]]);
                break;
            }
            // Every completed instruction overwrites its opcode's slot, with 0 for opcodes that
            // set no result.
            valueBank[flags & 0x7f] = result;
        }
    }
}
