package app.zalvatro;

import bytecode.CodeWalker;
import dexdata.ClassDefinition;
import dexdata.InstructionReader;
import text.StringAppender;

import com.android.dex.c_2;
import com.android.dex.e_2;
import com.android.dex.h_2;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Scans a dex file for references to strings that match a pattern. Each place
 * where such a string is used is printed to the configured output.
 */
public final class DexMethodScanner {
    private final e_2 dexFile;
    private final java.io.PrintWriter output;
    private final CodeWalker tracker;
    /**
     * Positions in dexFile.d whose text matches the pattern. Every reference is looked up here.
     */
    private final Set<Integer> matchingIndices;
    private int matchCount = 0;
    private ClassDefinition currentClassDef;
    private c_2.b_2 currentMethod;

    public DexMethodScanner(e_2 dexFile, Pattern pattern, java.io.PrintWriter output) {
        this.tracker = new CodeWalker();
        this.dexFile = dexFile;
        this.output = output;
        this.matchingIndices = findMatchingIndices(dexFile, pattern);

        // Every instruction the walker visits is passed through reportMatch. Only values of
        // instruction.c found in matchingIndices are printed and counted.
        tracker.visitor = (instructions, instruction) -> reportMatch(instruction.c);
    }

    private void reportMatch(int i) {
        if (matchingIndices.contains(i) == false) return;
        output.println(describeLocation() + " " + dexFile.d.get(i));
        matchCount++;
    }

    private Set<Integer> findMatchingIndices(e_2 dexFile, Pattern pattern) {
        final Set<Integer> result = new HashSet<>();
        // The index follows the iteration order of dexFile.d, so it matches the index that
        // dexFile.d.get(i) uses when printing.
        int index = 0;
        for (String str : dexFile.d) {
            if (pattern.matcher(str).find()) {
                result.add(index);
            }
            index++;
        }
        return result;
    }

    public int scan() {
        for (ClassDefinition classDef : dexFile.new b_2()) {
            currentClassDef = classDef;
            // Cleared so that matches in static values print the class name alone.
            currentMethod = null;

            // Classes whose class data offset is 0 are skipped entirely, including their static
            // values.
            if (classDef.classDataOffset == 0) continue;
            c_2 classData = dexFile.s(classDef);

            if (classDef.staticValuesOffset != 0) {
                final InstructionReader reader = new InstructionReader(dexFile.q(classDef.staticValuesOffset));
                scanInstructions(reader);
            }
            for (c_2.b_2 encodedMethod : classData.b()) {
                this.currentMethod = encodedMethod;
                // Methods whose b() returns 0 have no code walked.
                if (encodedMethod.b() == 0) continue;
                tracker.visitAll(dexFile.t(encodedMethod).e);
            }
        }

        currentClassDef = null;
        currentMethod = null;
        return matchCount;
    }

    private String describeLocation() {
        String className = dexFile.f.get(currentClassDef.typeIndex);
        if (currentMethod != null) {
            h_2 methodId = dexFile.i.get(currentMethod.c());
            // Printed as "ClassName.methodName".
            return StringAppender.concat(className, ".").append(dexFile.d.get(methodId.p)).toString();
        }
        return className;
    }

    /**
     * Reads one array. Type 23 entries yield a string index, and type 28 entries are read by
     * recursing into the same reader.
     */
    private void scanInstructions(InstructionReader reader) {
        for (int i = 0, count = reader.readArraySize(); i < count; ++i) {
            switch (reader.peekType()) {
                case 23:
                    reportMatch(reader.readStringIndex());
                    break;
                case 28:
                    scanInstructions(reader);
                    break;
            }
        }
    }
}
