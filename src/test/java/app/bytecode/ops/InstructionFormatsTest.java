/*
 * Checks three instruction formats against hand-built dx instructions. WideConstantOp covers a
 * register plus a 64-bit literal, PackedRegisterOp covers invokes with registers packed four bits
 * each, and SingleRegisterOp covers range invokes written as a first register and a slot count.
 * Each test asks the format whether the instruction fits, writes it to compare exact bytes, and
 * checks the argument and comment strings. The failing cases probe register width, slot count,
 * register gaps, constant count and 16-bit index limits.
 */
package app.bytecode.ops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.dx.dex.code.CstInsn;
import com.android.dx.dex.code.DalvInsn;
import com.android.dx.dex.code.Dops;
import com.android.dx.dex.code.InsnFormat;
import com.android.dx.dex.code.MultiCstInsn;
import com.android.dx.rop.code.RegisterSpec;
import com.android.dx.rop.code.RegisterSpecList;
import com.android.dx.rop.code.SourcePosition;
import com.android.dx.rop.cst.Constant;
import com.android.dx.rop.cst.CstInteger;
import com.android.dx.rop.cst.CstLong;
import com.android.dx.rop.cst.CstMethodRef;
import com.android.dx.rop.cst.CstNat;
import com.android.dx.rop.cst.CstProtoRef;
import com.android.dx.rop.cst.CstString;
import com.android.dx.rop.cst.CstType;
import com.android.dx.rop.type.Type;
import com.android.dx.util.ByteArrayAnnotatedOutput;

import org.junit.Test;

public class InstructionFormatsTest {
    /**
     * The argument text both invoke formats append for the method-handle constant and the proto
     * constant that invoke builds.
     */
    private static final String CSTS = "java.lang.invoke.MethodHandle.invoke:([Ljava/lang/Object;)"
            + "Ljava/lang/Object;, (Ljava/lang/Object;IJ)V";

    private static RegisterSpec reg(int index, Type type) {
        return RegisterSpec.make(index, type);
    }

    private static RegisterSpecList regs(RegisterSpec... specs) {
        RegisterSpecList list = new RegisterSpecList(specs.length);
        for (int i = 0; i < specs.length; i++) list.set(i, specs[i]);
        return list;
    }

    /**
     * Uses the distinct indices 0x12 and 0x34 so each can be spotted in the expected bytes.
     */
    private static MultiCstInsn invoke(boolean range, RegisterSpecList regs) {
        return invoke(range, regs, 0x12, 0x34);
    }

    /**
     * Builds a two-constant invoke, method reference first and proto second, then assigns pool
     * indices: slot 0 takes methodIndex and slot 1 takes protoIndex. The formats write these two
     * values into separate 16-bit fields.
     */
    private static MultiCstInsn invoke(boolean range, RegisterSpecList regs, int methodIndex, int protoIndex) {
        Constant method = new CstMethodRef(CstType.METHOD_HANDLE,
                new CstNat(new CstString("invoke"), new CstString("([Ljava/lang/Object;)Ljava/lang/Object;")));
        Constant proto = CstProtoRef.make(new CstString("(Ljava/lang/Object;IJ)V"));
        MultiCstInsn insn = new MultiCstInsn(range ? Dops.INVOKE_POLYMORPHIC_RANGE : Dops.INVOKE_POLYMORPHIC,
                SourcePosition.NO_INFO, regs, new Constant[] {method, proto});
        insn.setIndex(0, methodIndex);
        insn.setIndex(1, protoIndex);
        return insn;
    }

    /**
     * Writes into a fresh growable output and returns only the raw bytes.
     */
    private static byte[] write(InsnFormat format, DalvInsn insn) {
        ByteArrayAnnotatedOutput out = new ByteArrayAnnotatedOutput();
        format.writeTo(out, insn);
        return out.toByteArray();
    }

    @Test
    public void constWideWritesRegisterAndLiteral() {
        CstInsn insn = new CstInsn(Dops.CONST_WIDE, SourcePosition.NO_INFO,
                regs(reg(3, Type.LONG)), CstLong.make(0x123456789abcdef0L));
        InsnFormat format = WideConstantOp.INSTANCE;
        assertTrue(format.isCompatible(insn));
        // Five 16-bit units make ten bytes: the opcode byte, register 3, then the literal low byte
        // first, so 0x...def0 is written f0 de bc 9a 78 56 34 12.
        assertEquals(5, format.codeSize());
        assertArrayEquals(new byte[] {0x18, 3, (byte) 0xf0, (byte) 0xde, (byte) 0xbc, (byte) 0x9a,
                0x78, 0x56, 0x34, 0x12}, write(format, insn));
        // 1311768467463790320 is 0x123456789abcdef0 in decimal; the comment string shows the same
        // value in hex.
        assertEquals("v3, #long 1311768467463790320", format.insnArgString(insn));
        assertEquals("#123456789abcdef0", format.insnCommentString(insn, false));

        // A register past a byte, or a literal that is not 64 bits, does not fit.
        assertFalse(format.isCompatible(new CstInsn(Dops.CONST_WIDE, SourcePosition.NO_INFO,
                regs(reg(256, Type.LONG)), CstLong.make(1))));
        // compatibleRegs gives one flag per register, and flag 0 is false because v256 needs more
        // than a byte.
        assertFalse(format.compatibleRegs(new CstInsn(Dops.CONST_WIDE, SourcePosition.NO_INFO,
                regs(reg(256, Type.LONG)), CstLong.make(1))).get(0));
        assertFalse(format.isCompatible(new CstInsn(Dops.CONST_WIDE, SourcePosition.NO_INFO,
                regs(reg(3, Type.LONG)), CstInteger.make(1))));
    }

    @Test
    public void packedInvokeGivesWideRegistersTwoSlots() {
        // v1, v2 and wide v3 fill four slots: v1 v2 v3 v4.
        MultiCstInsn insn = invoke(false, regs(reg(1, Type.OBJECT), reg(2, Type.INT), reg(3, Type.LONG)));
        InsnFormat format = PackedRegisterOp.INSTANCE;
        assertTrue(format.isCompatible(insn));
        // 0x40 holds the slot count 4 in the high nibble and an unused fifth slot of 0. Next come
        // method index 0x12 as two bytes, the slots as nibbles low first (0x21 for v1 and v2, 0x43
        // for v3 and v4), and proto index 0x34.
        assertArrayEquals(new byte[] {(byte) 0xfa, 0x40, 0x12, 0, 0x21, 0x43, 0x34, 0},
                write(format, insn));
        assertEquals("{v1, v2, v3, v4}, " + CSTS, format.insnArgString(insn));
        // The index comment appears only when the flag is true; with false the result is empty.
        assertEquals("method@0012, proto@0034", format.insnCommentString(insn, true));
        assertEquals("", format.insnCommentString(insn, false));

        // Three wide registers need six slots; a wide v15 needs v16, past a nibble.
        assertFalse(format.isCompatible(invoke(false,
                regs(reg(0, Type.LONG), reg(2, Type.LONG), reg(4, Type.LONG)))));
        assertFalse(format.isCompatible(invoke(false, regs(reg(15, Type.LONG)))));
        // Flag 1 is false: the wide v15 would also need v16, which does not fit in four bits.
        assertFalse(format.compatibleRegs(invoke(false, regs(reg(0, Type.INT), reg(15, Type.LONG)))).get(1));
    }

    @Test
    public void rangeInvokeWritesFirstRegisterAndSlotCount() {
        MultiCstInsn insn = invoke(true, regs(reg(20, Type.OBJECT), reg(21, Type.LONG)));
        InsnFormat format = SingleRegisterOp.INSTANCE;
        assertTrue(format.isCompatible(insn));
        // v20 and the wide v21 span v20..v22, giving the count byte 3; then method index 0x12,
        // first register 20 as 16 bits, and proto index 0x34.
        assertArrayEquals(new byte[] {(byte) 0xfb, 3, 0x12, 0, 20, 0, 0x34, 0}, write(format, insn));
        assertEquals("{v20..v22}, " + CSTS, format.insnArgString(insn));

        // Registers with a gap can't be written as a first register and a count.
        assertFalse(format.isCompatible(invoke(true, regs(reg(20, Type.OBJECT), reg(22, Type.INT)))));
        // One constant where two are read: not this format, and no index error.
        MultiCstInsn one = new MultiCstInsn(Dops.INVOKE_POLYMORPHIC_RANGE, SourcePosition.NO_INFO,
                regs(reg(20, Type.OBJECT)), new Constant[] {CstProtoRef.make(new CstString("()V"))});
        one.setIndex(0, 1);
        assertFalse(format.isCompatible(one));
    }

    @Test
    public void sixteenBitFieldsTakeSixteenBitValues() {
        MultiCstInsn packed = invoke(false, regs(reg(1, Type.OBJECT)), 0x1234, 0x0456);
        assertTrue(PackedRegisterOp.INSTANCE.isCompatible(packed));
        // 0x10 means one slot. Method index 0x1234 is written 34 12, register v1 fills the low
        // nibble of 0x01, and proto index 0x0456 is written 56 04.
        assertArrayEquals(new byte[] {(byte) 0xfa, 0x10, 0x34, 0x12, 0x01, 0, 0x56, 0x04},
                write(PackedRegisterOp.INSTANCE, packed));
        MultiCstInsn range = invoke(true, regs(reg(300, Type.OBJECT), reg(301, Type.INT)), 0x1234, 0x0456);
        assertTrue(SingleRegisterOp.INSTANCE.isCompatible(range));
        // Count 2, then register 300, which is 0x012c, written 2c 01: the range form takes a
        // 16-bit first register where the packed form is limited to nibbles.
        assertArrayEquals(new byte[] {(byte) 0xfb, 2, 0x34, 0x12, 0x2c, 0x01, 0x56, 0x04},
                write(SingleRegisterOp.INSTANCE, range));

        // An index past 16 bits fits neither.
        assertFalse(PackedRegisterOp.INSTANCE.isCompatible(invoke(false, regs(reg(1, Type.OBJECT)), 0x10000, 1)));
        // 0x10000 is one more than 0xffff; the packed case above overflows the method index, this
        // one the proto index.
        assertFalse(SingleRegisterOp.INSTANCE.isCompatible(invoke(true, regs(reg(1, Type.OBJECT)), 1, 0x10000)));
    }
}
