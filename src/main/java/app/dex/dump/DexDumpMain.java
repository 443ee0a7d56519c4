package app.dex.dump;

import com.android.dex.Dex;
import com.android.dx.command.findusages.FindUsages;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public final class DexDumpMain {
  /**
   * Expects three arguments: the dex file path, the declaring type and the member name.
   */
  public static void run(String[] args) throws IOException {
    var file = args[0];
    var declaredBy = args[1];
    var memberName = args[2];
    var dexFile = new Dex(new File(file));
    var out = new PrintWriter(System.out);
    new FindUsages(dexFile, declaredBy, memberName, out).findUsages();
    // The PrintWriter buffers, so without this flush output may never reach stdout.
    out.flush();
  }
}
