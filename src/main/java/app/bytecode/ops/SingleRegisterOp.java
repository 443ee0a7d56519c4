package app.bytecode.ops;

import com.android.dx.dex.code.DalvInsn;
import com.android.dx.dex.code.InsnFormat;
import com.android.dx.dex.code.MultiCstInsn;
import com.android.dx.util.AnnotatedOutput;
import com.android.dx.rop.cst.CstProtoRef;
import com.android.dx.rop.cst.Constant;
import com.android.dx.rop.cst.CstMethodRef;
import com.android.dx.rop.code.RegisterSpecList;

/**
 * Format with two constant arguments and a sequential run of registers,
 * of which the first register and the slot count are encoded.
 */
public final class SingleRegisterOp extends InsnFormat {

    public static final InsnFormat INSTANCE = new SingleRegisterOp();

    public SingleRegisterOp() {
        super();
    }

    @Override
    public void writeTo(final AnnotatedOutput out, final DalvInsn insn) {
        final MultiCstInsn two = (MultiCstInsn) insn;
        final short imm0 = (short) two.getIndex(0);
        final short imm1 = (short) two.getIndex(1);
        final RegisterSpecList regs = insn.getRegisters();
        // An empty list is encoded with first register 0.
        final int r0 = regs.size() > 0 ? regs.get(0).getReg() : 0;
        // Only the first register and the slot count are written. The rest of the run is implied,
        // which is why isCompatible requires sequential registers.
        InsnFormat.write(out,
                opcodeUnit(insn, regs.getWordCount()),
                imm0,
                (short) r0,
                imm1);
    }

    @Override
    public int codeSize() {
        return 4;
    }

    @Override
    public String insnArgString(final DalvInsn insn) {
        return InsnFormat.regRangeString(insn.getRegisters()) + ", " + insn.cstString();
    }

    @Override
    public String insnCommentString(final DalvInsn insn, boolean ranged) {
        return ranged ? insn.cstComment() : "";
    }

    @Override
    public boolean isCompatible(final DalvInsn insn) {
        if (!(insn instanceof MultiCstInsn two)) return false;
        // Checked before getIndex reads both arguments.
        if (two.getNumberOfConstants() != 2) return false;

        final int v0 = two.getIndex(0);
        final int v1 = two.getIndex(1);
        if (!InsnFormat.unsignedFitsInShort(v0) || !InsnFormat.unsignedFitsInShort(v1)) return false;

        final Constant[] args = { two.getConstant(0), two.getConstant(1) };
        if (!(args[0] instanceof CstMethodRef)) return false;
        if (!(args[1] instanceof CstProtoRef)) return false;

        final RegisterSpecList regs = insn.getRegisters();
        final int count = regs.size();
        // An empty list passes without any register-range checks.
        if (count == 0) return true;
        // The slot count counts a wide register twice, so it can exceed the register count.
        if (!InsnFormat.unsignedFitsInByte(regs.getWordCount())) return false;
        if (!InsnFormat.unsignedFitsInShort(count)) return false;
        if (!InsnFormat.unsignedFitsInShort(regs.get(0).getReg())) return false;

        // Needed because writeTo writes only the first register index.
        return InsnFormat.isRegListSequential(regs);
    }
}
