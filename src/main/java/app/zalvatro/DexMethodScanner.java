package app.zalvatro;

import com.android.dx.io.CodeReader;
import com.android.dex.ClassDef;
import com.android.dex.EncodedValueReader;

import com.android.dex.ClassData;
import com.android.dex.Dex;
import com.android.dex.MethodId;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Scans a dex file for references to strings that match a pattern. Each place
 * where such a string is used is printed to the configured output.
 */
public final class DexMethodScanner {
    private final Dex dexFile;
    private final PrintWriter output;
    private final CodeReader codeReader;
    /**
     * Positions in dexFile.strings() whose text matches the pattern. Every reference is looked up here.
     */
    private final Set<Integer> matchingIndices;
    private int matchCount = 0;
    private ClassDef currentClassDef;
    private ClassData.Method currentMethod;

    public DexMethodScanner(Dex dexFile, Pattern pattern, PrintWriter output) {
        this.codeReader = new CodeReader();
        this.dexFile = dexFile;
        this.output = output;
        this.matchingIndices = findMatchingIndices(dexFile, pattern);

        // The walker hands reportMatch only instructions whose index is a string; of those, only
        // indices found in matchingIndices are printed and counted.
        codeReader.setStringVisitor((instructions, instruction) -> reportMatch(instruction.getIndex()));
    }

    private void reportMatch(int i) {
        if (!matchingIndices.contains(i)) return;
        output.println(describeLocation() + " " + dexFile.strings().get(i));
        matchCount++;
    }

    private Set<Integer> findMatchingIndices(Dex dexFile, Pattern pattern) {
        final Set<Integer> result = new HashSet<>();
        // The index follows the iteration order of dexFile.strings(), so it matches the index that
        // dexFile.strings().get(i) uses when printing.
        int index = 0;
        for (String str : dexFile.strings()) {
            if (pattern.matcher(str).find()) {
                result.add(index);
            }
            index++;
        }
        return result;
    }

    public int scan() {
        for (ClassDef classDef : dexFile.classDefs()) {
            currentClassDef = classDef;
            // Cleared so that matches in static values print the class name alone.
            currentMethod = null;

            // Classes whose class data offset is 0 are skipped entirely, including their static
            // values.
            if (classDef.getClassDataOffset() == 0) continue;
            ClassData classData = dexFile.readClassData(classDef);

            if (classDef.getStaticValuesOffset() != 0) {
                final EncodedValueReader reader = new EncodedValueReader(
                        dexFile.open(classDef.getStaticValuesOffset()), EncodedValueReader.ENCODED_ARRAY);
                scanValues(reader);
            }
            for (ClassData.Method encodedMethod : classData.allMethods()) {
                this.currentMethod = encodedMethod;
                // Methods whose getCodeOffset() returns 0 have no code walked.
                if (encodedMethod.getCodeOffset() == 0) continue;
                codeReader.visitAll(dexFile.readCode(encodedMethod).getInstructions());
            }
        }

        currentClassDef = null;
        currentMethod = null;
        return matchCount;
    }

    private String describeLocation() {
        String className = dexFile.typeNames().get(currentClassDef.getTypeIndex());
        if (currentMethod != null) {
            MethodId methodId = dexFile.methodIds().get(currentMethod.getMethodIndex());
            // Printed as "ClassName.methodName".
            return className + "." + dexFile.strings().get(methodId.getNameIndex());
        }
        return className;
    }

    /**
     * Reads one array. String entries yield a string index, array entries are read by recursing
     * into the same reader, and entries of other types are skipped.
     */
    private void scanValues(EncodedValueReader reader) {
        for (int i = 0, count = reader.readArray(); i < count; ++i) {
            switch (reader.peek()) {
                case EncodedValueReader.ENCODED_STRING:
                    reportMatch(reader.readString());
                    break;
                case EncodedValueReader.ENCODED_ARRAY:
                    scanValues(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
    }
}
