package app.bytecode.ops;

import app.bytecode.Insn;
import app.bytecode.Op;
import app.bytecode.TwoArgInsn;
import app.bytecode.code.CodeWriter;
import app.bytecode.code.RegisterArray;
import app.bytecode.constant.ArgConstant;
import app.bytecode.constant.Constant;
import app.bytecode.constant.IntConstant;
import app.bytecode.reg.Register;
import app.bytecode.reg.RegisterList;
import app.bytecode.type.TypeConstants;

import java.util.BitSet;

/**
 * Format with two constant arguments and up to five register slots, each register
 * of which must fit in a nibble.
 * <p>
 * A wide register occupies two consecutive register slots.
 */
public final class PackedRegisterOp extends Op {

    /**
     * One nibble per slot; four slots go through packBytes and the fifth shares a field with the
     * slot count.
     */
    public static final int MAX_SLOTS = 5;

    /**
     * The constructor argument is unused, so both constructors build the same op.
     */
    public static final Op INSTANCE = new PackedRegisterOp(0);

    public PackedRegisterOp() {
        super(0);
    }

    /**
     * Expands the register list so that each wide register occupies two consecutive
     * slots. Returns the list itself when no expansion is needed.
     */
    private static RegisterList packWideRegisters(RegisterList regs) {
        // Relies on matches having accepted the list, so the slot count here is never -1.
        final int slotCount = countSlots(regs);
        final int regCount = regs.registers.length;
        // No wide registers means one slot per register, so the list is returned as is, not
        // copied.
        if (slotCount == regCount) return regs;
        final RegisterList packed = new RegisterList(slotCount, 0);
        int out = 0;
        for (int i = 0; i < regCount; i++) {
            final Register r = (Register) regs.get(i);
            packed.set(out, r);
            if (r.size() == 2) {
                // The second half of a wide register is named by the next index with an unknown
                // type. For example, wide register 3 fills slots 3 and 4.
                packed.set(out + 1, Register.create(r.index + 1, TypeConstants.UNKNOWN, null));
                out += 2;
            } else {
                out++;
            }
        }
        // The expanded list is frozen before it is handed out.
        packed.mutable = false;
        return packed;
    }

    /**
     * Returns the number of register slots used, or -1 if there are too many
     * or a register does not fit in a nibble.
     */
    private static int countSlots(RegisterList regs) {
        final int count = regs.registers.length;
        // Even before counting wide registers, more than five registers cannot fit.
        if (count > MAX_SLOTS) return -1;
        int slotCount = 0;
        for (int i = 0; i < count; i++) {
            final Register r = (Register) regs.get(i);
            slotCount += r.size();
            // This checks the last slot a wide register covers. A wide register at index 15 needs
            // index 16, which is outside a nibble.
            if (!Op.fitsNibble(r.index + r.size() - 1)) return -1;
        }
        // Three wide registers take six slots and are rejected, even though there are only three
        // registers.
        return (slotCount <= MAX_SLOTS) ? slotCount : -1;
    }

    @Override
    public void emit(final CodeWriter out, final Insn insn) {
        final TwoArgInsn two = (TwoArgInsn) insn;
        // matches keeps both arguments within a byte, so these short casts do not change the
        // value.
        final short imm0 = (short) two.intArg(0);
        final short imm1 = (short) two.intArg(1);
        final RegisterList packedRegs = packWideRegisters(insn.registers);
        final int regCount = packedRegs.registers.length;
        // Slots past the slot count are written as 0.
        final int r0 = regCount > 0 ? ((Register) packedRegs.get(0)).index : 0;
        final int r1 = regCount > 1 ? ((Register) packedRegs.get(1)).index : 0;
        final int r2 = regCount > 2 ? ((Register) packedRegs.get(2)).index : 0;
        final int r3 = regCount > 3 ? ((Register) packedRegs.get(3)).index : 0;
        final int r4 = regCount > 4 ? ((Register) packedRegs.get(4)).index : 0;
        // regCount is the slot count after expansion, not the number of registers in the
        // instruction.
        Op.writeOp(out,
                operandOf(insn, Op.packIndex(r4, regCount)),
                imm0,
                Op.packBytes(r0, r1, r2, r3),
                imm1);
    }

    @Override
    public int size() {
        // Fixed size, since unused slots are still written as zeros.
        return 4;
    }

    @Override
    public BitSet rangeMask(final Insn insn) {
        final RegisterArray regs = insn.registers;
        final int count = regs.registers.length;
        // One bit per register, not per slot; a bit is set when the register's last slot fits a
        // nibble.
        final BitSet mask = new BitSet(count);
        for (int i = 0; i < count; i++) {
            final Register r = (Register) regs.get(i);
            mask.set(i, Op.fitsNibble(r.index + r.size() - 1));
        }
        return mask;
    }

    @Override
    public String describe(final Insn insn) {
        // The expanded list is printed, so a wide register shows as two slots.
        return Op.formatRegisters(packWideRegisters(insn.registers)) + ", " + insn.text();
    }

    @Override
    public String detail(final Insn insn, boolean ranged) {
        return ranged ? insn.argText() : "";
    }

    @Override
    public boolean matches(final Insn insn) {
        if (!(insn instanceof TwoArgInsn two)) return false;
        // Checked before intArg reads both arguments.
        if (two.constants.length != 2) return false;

        final int v0 = two.intArg(0);
        final int v1 = two.intArg(1);
        if (!Op.fitsByte(v0) || !Op.fitsByte(v1)) return false;

        final Constant[] args = two.constants;
        if (!(args[0] instanceof IntConstant)) return false;
        if (!(args[1] instanceof ArgConstant)) return false;

        // -1 means too many slots or a register past the nibble range.
        final int slots = countSlots(insn.registers);
        return slots >= 0;
    }

    public PackedRegisterOp(int ignored) {
        super(0);
    }
}
