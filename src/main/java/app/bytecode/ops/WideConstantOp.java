/*
 * Encodes an instruction that puts a 64-bit literal into a single register, as a dx InsnFormat.
 * isCompatible accepts only a CstInsn with exactly one register whose index fits in an unsigned
 * byte and whose constant is a CstLiteral64. writeTo then puts that register into the opcode unit
 * and follows it with the literal. compatibleRegs and the argument and comment strings read the
 * same register and constant, so they assume an instruction that isCompatible has accepted.
 */
package app.bytecode.ops;

import com.android.dx.dex.code.CstInsn;
import com.android.dx.dex.code.DalvInsn;
import com.android.dx.dex.code.InsnFormat;
import com.android.dx.util.AnnotatedOutput;
import com.android.dx.rop.code.RegisterSpecList;
import com.android.dx.rop.cst.CstLiteralBits;
import com.android.dx.rop.cst.CstLiteral64;
import com.android.dx.rop.code.RegisterSpec;

import java.util.BitSet;

/**
 * Format with a single register and a 64-bit literal constant.
 */
public final class WideConstantOp extends InsnFormat {

    public static final InsnFormat INSTANCE = new WideConstantOp();

    public WideConstantOp() {
        super();
    }

    @Override
    public void writeTo(final AnnotatedOutput out, final DalvInsn insn) {
        final RegisterSpecList regs = insn.getRegisters();
        // The cast holds only for instructions that isCompatible accepted with a CstLiteral64.
        final long literal = ((CstLiteral64) ((CstInsn) insn).getConstant()).getLongBits();
        InsnFormat.write(out,
                opcodeUnit(insn, regs.get(0).getReg()),
                literal);
    }

    @Override
    public int codeSize() {
        // One code unit holds the opcode and the register byte, and the 64-bit literal takes four
        // more 16-bit units, giving five.
        return 5;
    }

    @Override
    public BitSet compatibleRegs(final DalvInsn insn) {
        final RegisterSpecList regs = insn.getRegisters();
        final BitSet mask = new BitSet(1);
        // Bit 0 is set only when the register index is at most 255, the same limit isCompatible
        // applies; for example v255 passes and v256 does not.
        mask.set(0, InsnFormat.unsignedFitsInByte(regs.get(0).getReg()));
        return mask;
    }

    @Override
    public String insnArgString(final DalvInsn insn) {
        final RegisterSpecList regs = insn.getRegisters();
        final CstLiteralBits literal = (CstLiteralBits) ((CstInsn) insn).getConstant();
        return RegisterSpec.regString(regs.get(0).getReg()) + ", "
                + InsnFormat.literalBitsString(literal);
    }

    @Override
    public String insnCommentString(final DalvInsn insn, boolean ranged) {
        final CstLiteralBits literal = (CstLiteralBits) ((CstInsn) insn).getConstant();
        // The width is fixed at 64 because isCompatible admits only CstLiteral64 constants, and
        // the comment is produced whether or not ranged is set.
        return InsnFormat.literalBitsComment(literal, 64);
    }

    @Override
    public boolean isCompatible(final DalvInsn insn) {
        final RegisterSpecList regs = insn.getRegisters();
        if (!(insn instanceof CstInsn)) return false;
        // Exactly one register is accepted; writeTo reads only index 0.
        if (regs.size() != 1) return false;
        if (!InsnFormat.unsignedFitsInByte(regs.get(0).getReg())) return false;
        return ((CstInsn) insn).getConstant() instanceof CstLiteral64;
    }
}
