package app.bytecode.ops;

import app.bytecode.Insn;
import app.bytecode.Op;
import app.bytecode.TwoArgInsn;
import app.bytecode.code.CodeWriter;
import app.bytecode.constant.ArgConstant;
import app.bytecode.constant.Constant;
import app.bytecode.constant.IntConstant;
import app.bytecode.reg.Register;
import app.bytecode.reg.RegisterList;

/**
 * Format with two constant arguments and a sequential run of registers,
 * of which the first register and the slot count are encoded.
 */
public final class SingleRegisterOp extends Op {

    /**
     * The constructor argument is unused, so both constructors build the same op.
     */
    public static final Op INSTANCE = new SingleRegisterOp(0);

    public SingleRegisterOp() {
        super(0);
    }

    @Override
    public void emit(final CodeWriter out, final Insn insn) {
        final TwoArgInsn two = (TwoArgInsn) insn;
        final short imm0 = (short) two.intArg(0);
        final short imm1 = (short) two.intArg(1);
        final RegisterList regs = insn.registers;
        // An empty list is encoded with first register 0.
        final int r0 = regs.registers.length > 0 ? ((Register) regs.get(0)).index : 0;
        // Only the first register and the slot count are written. The rest of the run is implied,
        // which is why matches requires sequential registers.
        Op.writeOp(out,
                operandOf(insn, regs.slotCount()),
                imm0,
                (short) r0,
                imm1);
    }

    @Override
    public int size() {
        return 4;
    }

    @Override
    public String describe(final Insn insn) {
        return Op.formatRegisterArray(insn.registers) + ", " + insn.text();
    }

    @Override
    public String detail(final Insn insn, boolean ranged) {
        return ranged ? insn.argText() : "";
    }

    @Override
    public boolean matches(final Insn insn) {
        if (!(insn instanceof TwoArgInsn two)) return false;

        final int v0 = two.intArg(0);
        final int v1 = two.intArg(1);
        if (!Op.fitsByte(v0) || !Op.fitsByte(v1)) return false;

        final Constant[] args = two.constants;
        if (!(args[0] instanceof IntConstant)) return false;
        if (!(args[1] instanceof ArgConstant)) return false;

        final RegisterList regs = insn.registers;
        final int count = regs.registers.length;
        // An empty list passes without any register-range checks.
        if (count == 0) return true;
        // The slot count counts a wide register twice, so it can exceed the register count.
        if (!Op.fitsRegister(regs.slotCount())) return false;
        if (!Op.fitsByte(count)) return false;
        if (!Op.fitsByte(((Register) regs.get(0)).index)) return false;

        // Needed because emit writes only the first register index.
        return Op.isSequential(regs);
    }

    public SingleRegisterOp(int ignored) {
        super(0);
    }
}
