/*
 * Compiles a one-class source with the system Java compiler, turns the class folder into a single
 * dex with dx, and checks three readers of that dex: DexMethodScanner run in-process,
 * DexMethodScannerMain run as a child JVM, and DexDumpMain's lookup of a member's uses. makeDex
 * runs once before any test and leaves the dex path in a static field, so every test reads the
 * same file from the class-wide temporary folder.
 */
package app.zalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.dex.dump.DexDumpMain;

import com.android.dex.Dex;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.command.dexer.Main;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

/** The dex string grep and the usage finder, on a dex made here from a compiled class. */
public class DexToolsTest {
    /**
     * A class rule, so the folder exists before makeDex runs and is removed only after the last
     * test.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static File dexFile;

    @BeforeClass
    public static void makeDex() throws Exception {
        File src = new File(tmp.newFolder("src"), "Cls.java");
        File classes = tmp.newFolder("classes");
        // The int comes before the string among the static values.
        Files.writeString(src.toPath(), "package pkg;\n"
                + "public class Cls {\n"
                + "    static final int A = 7;\n"
                + "    static final String S = \"static text\";\n"
                + "    public static String method() { return \"method text\" + helper(); }\n"
                + "    static String helper() { return \"x\"; }\n"
                + "}\n");
        // dx reads class files up to Java 9.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-d", classes.getPath(), src.getPath()));
        // dx is driven through its Arguments object as its command line would be: parseFlags takes
        // the output flag, then fileNames is set directly to the class folder for dx to read.
        dexFile = new File(tmp.getRoot(), "classes.dex");
        DxContext context = new DxContext();
        Main.Arguments arguments = new Main.Arguments(context);
        arguments.parseFlags(new String[] {"--output=" + dexFile});
        arguments.fileNames = new String[] {classes.getPath()};
        // Only a status of 0 passes; any other fails setup and with it every test in the class.
        assertEquals(0, new Main(context).runDx(arguments));
    }

    /**
     * Returns the match count, a newline, then everything the scanner printed, so one string
     * assertion checks both; the writer is flushed before its text is read.
     */
    private static String scan(String pattern) throws Exception {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        int count = new DexMethodScanner(new Dex(dexFile), Pattern.compile(pattern), out).scan();
        out.flush();
        return count + "\n" + text;
    }

    @Test
    public void scannerPrintsEachUseOfAMatchingString() throws Exception {
        // Worked case: "text$" matches "static text", a static value of Cls printed after the
        // class alone, and "method text", used by method and printed as class.method, so the count
        // is 2.
        assertEquals("2\nLpkg/Cls; static text\nLpkg/Cls;.method method text\n", scan("text$"));
        assertEquals("0\n", scan("no such string"));
        // String 5, the shorty "LL", shares its index with method 5, helper, which method
        // invokes; an index that is no string's is not a use.
        assertEquals("0\n", scan("^LL$"));
    }

    @Test
    public void scannerMainPrintsMatchesAndExitsWithStatus() throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        for (String pattern : new String[] {"method", "no such string"}) {
            // The child runs on the same java binary and class path as the test, so it loads the
            // same scanner classes.
            Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    DexMethodScannerMain.class.getName(), dexFile.getPath(), pattern).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            boolean matched = pattern.equals("method");
            // The exit status is 0 when some string matched and 1 when none did, and nothing is
            // printed in the second case.
            assertEquals(matched ? 0 : 1, process.waitFor());
            assertEquals(matched ? "Lpkg/Cls;.method method text\n" : "", out);
        }
    }

    @Test
    public void usageFinderPrintsTheMembersUses() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // DexDumpMain.run prints to System.out, so the stream is swapped for a buffer and put back
        // in finally even if run throws.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            DexDumpMain.run(new String[] {dexFile.getPath(), "Lpkg/Cls;", "helper"});
        } finally {
            System.setOut(stdout);
        }
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(out, out.contains("Lpkg/Cls;.method: method reference Lpkg/Cls;.helper() (invoke-static)"));
    }
}
