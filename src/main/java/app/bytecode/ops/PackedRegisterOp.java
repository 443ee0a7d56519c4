package app.bytecode.ops;

import com.android.dx.dex.code.DalvInsn;
import com.android.dx.dex.code.InsnFormat;
import com.android.dx.dex.code.MultiCstInsn;
import com.android.dx.util.AnnotatedOutput;
import com.android.dx.rop.cst.CstProtoRef;
import com.android.dx.rop.cst.Constant;
import com.android.dx.rop.cst.CstMethodRef;
import com.android.dx.rop.code.RegisterSpec;
import com.android.dx.rop.code.RegisterSpecList;
import com.android.dx.rop.type.Type;

import java.util.BitSet;

/**
 * Format with two constant arguments and up to five register slots, each register
 * of which must fit in a nibble.
 * <p>
 * A wide register occupies two consecutive register slots.
 */
public final class PackedRegisterOp extends InsnFormat {

    /**
     * One nibble per slot; four slots go through codeUnit and the fifth shares a field with the
     * slot count.
     */
    public static final int MAX_SLOTS = 5;

    public static final InsnFormat INSTANCE = new PackedRegisterOp();

    public PackedRegisterOp() {
        super();
    }

    /**
     * Expands the register list so that each wide register occupies two consecutive
     * slots. Returns the list itself when no expansion is needed.
     */
    private static RegisterSpecList packWideRegisters(RegisterSpecList regs) {
        // Relies on isCompatible having accepted the list, so the slot count here is never -1.
        final int slotCount = countSlots(regs);
        final int regCount = regs.size();
        // No wide registers means one slot per register, so the list is returned as is, not
        // copied.
        if (slotCount == regCount) return regs;
        final RegisterSpecList packed = new RegisterSpecList(slotCount);
        int out = 0;
        for (int i = 0; i < regCount; i++) {
            final RegisterSpec r = regs.get(i);
            packed.set(out, r);
            if (r.getCategory() == 2) {
                // The second half of a wide register is named by the next index with an unknown
                // type. For example, wide register 3 fills slots 3 and 4.
                packed.set(out + 1, RegisterSpec.make(r.getReg() + 1, Type.VOID));
                out += 2;
            } else {
                out++;
            }
        }
        // The expanded list is frozen before it is handed out.
        packed.setImmutable();
        return packed;
    }

    /**
     * Returns the number of register slots used, or -1 if there are too many
     * or a register does not fit in a nibble.
     */
    private static int countSlots(RegisterSpecList regs) {
        final int count = regs.size();
        // Even before counting wide registers, more than five registers cannot fit.
        if (count > MAX_SLOTS) return -1;
        int slotCount = 0;
        for (int i = 0; i < count; i++) {
            final RegisterSpec r = regs.get(i);
            slotCount += r.getCategory();
            // This checks the last slot a wide register covers. A wide register at index 15 needs
            // index 16, which is outside a nibble.
            if (!InsnFormat.unsignedFitsInNibble(r.getReg() + r.getCategory() - 1)) return -1;
        }
        // Three wide registers take six slots and are rejected, even though there are only three
        // registers.
        return (slotCount <= MAX_SLOTS) ? slotCount : -1;
    }

    @Override
    public void writeTo(final AnnotatedOutput out, final DalvInsn insn) {
        final MultiCstInsn two = (MultiCstInsn) insn;
        // isCompatible keeps both arguments within 16 bits, so these short casts do not change the
        // bits written.
        final short imm0 = (short) two.getIndex(0);
        final short imm1 = (short) two.getIndex(1);
        final RegisterSpecList packedRegs = packWideRegisters(insn.getRegisters());
        final int regCount = packedRegs.size();
        // Slots past the slot count are written as 0.
        final int r0 = regCount > 0 ? packedRegs.get(0).getReg() : 0;
        final int r1 = regCount > 1 ? packedRegs.get(1).getReg() : 0;
        final int r2 = regCount > 2 ? packedRegs.get(2).getReg() : 0;
        final int r3 = regCount > 3 ? packedRegs.get(3).getReg() : 0;
        final int r4 = regCount > 4 ? packedRegs.get(4).getReg() : 0;
        // regCount is the slot count after expansion, not the number of registers in the
        // instruction.
        InsnFormat.write(out,
                opcodeUnit(insn, InsnFormat.makeByte(r4, regCount)),
                imm0,
                InsnFormat.codeUnit(r0, r1, r2, r3),
                imm1);
    }

    @Override
    public int codeSize() {
        // Fixed size, since unused slots are still written as zeros.
        return 4;
    }

    @Override
    public BitSet compatibleRegs(final DalvInsn insn) {
        final RegisterSpecList regs = insn.getRegisters();
        final int count = regs.size();
        // One bit per register, not per slot; a bit is set when the register's last slot fits a
        // nibble.
        final BitSet mask = new BitSet(count);
        for (int i = 0; i < count; i++) {
            final RegisterSpec r = regs.get(i);
            mask.set(i, InsnFormat.unsignedFitsInNibble(r.getReg() + r.getCategory() - 1));
        }
        return mask;
    }

    @Override
    public String insnArgString(final DalvInsn insn) {
        // The expanded list is printed, so a wide register shows as two slots.
        return InsnFormat.regListString(packWideRegisters(insn.getRegisters())) + ", " + insn.cstString();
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

        // -1 means too many slots or a register past the nibble range.
        final int slots = countSlots(insn.getRegisters());
        return slots >= 0;
    }
}
