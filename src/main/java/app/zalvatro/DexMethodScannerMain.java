/*
 * Command-line entry point: it scans the dex file named in the first argument for strings matching
 * the regex in the second. Matches print to standard output with auto-flush.
 */
package app.zalvatro;

import com.android.dex.Dex;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

/**
 * A command-line interface to DexMethodScanner.
 */
public final class DexMethodScannerMain {

    public static void main(String[] args) throws IOException {
        String dexFileName = args[0];
        String patternString = args[1];
        Dex dex = new Dex(new File(dexFileName));
        Pattern pattern = Pattern.compile(patternString);

        int found = new DexMethodScanner(dex, pattern, new PrintWriter(System.out, true))
                .scan();
        // Exit status 0 means at least one match was printed, and 1 means none.
        System.exit(found > 0 ? 0 : 1);
    }
}
