package app.bytecode.ops;

import app.bytecode.ConstInsn;
import app.bytecode.Insn;
import app.bytecode.Op;
import app.bytecode.code.CodeWriter;
import app.bytecode.code.RegisterArray;
import app.bytecode.constant.LiteralConstant;
import app.bytecode.constant.LongConstant;
import app.bytecode.reg.Register;

import java.util.BitSet;

/**
 * Format with a single register and a 64-bit literal constant.
 */
public final class WideConstantOp extends Op {

    /**
     * The constructor argument is unused, so both constructors build the same op.
     */
    public static final Op INSTANCE = new WideConstantOp(0);

    public WideConstantOp() {
        super(0);
    }

    @Override
    public void emit(final CodeWriter out, final Insn insn) {
        final RegisterArray regs = insn.registers;
        // The cast holds only for instructions that matches accepted with a LongConstant.
        final long literal = ((LongConstant) ((ConstInsn) insn).constant).value;
        Op.writeLong(out,
                operandOf(insn, ((Register) regs.get(0)).index),
                literal);
    }

    @Override
    public int size() {
        return 5;
    }

    @Override
    public BitSet rangeMask(final Insn insn) {
        final RegisterArray regs = insn.registers;
        final BitSet mask = new BitSet(1);
        // One bit for the only register.
        mask.set(0, Op.fitsRegister(((Register) regs.get(0)).index));
        return mask;
    }

    @Override
    public String describe(final Insn insn) {
        final RegisterArray regs = insn.registers;
        final LiteralConstant literal = (LiteralConstant) ((ConstInsn) insn).constant;
        return Register.formatName(((Register) regs.get(0)).index) + ", " + Op.formatLiteral(literal);
    }

    @Override
    public String detail(final Insn insn, boolean ranged) {
        final LiteralConstant literal = (LiteralConstant) ((ConstInsn) insn).constant;
        // Always formatted at 64-bit width, whatever the value of ranged.
        return Op.formatLiteralWidth(literal, 64);
    }

    @Override
    public boolean matches(final Insn insn) {
        final RegisterArray regs = insn.registers;
        if (!(insn instanceof ConstInsn)) return false;
        // Exactly one register is accepted; emit reads only index 0.
        if (regs.registers.length != 1) return false;
        if (!Op.fitsRegister(((Register) regs.get(0)).index)) return false;
        return ((ConstInsn) insn).constant instanceof LongConstant;
    }

    public WideConstantOp(int ignored) {
        super(0);
    }
}
