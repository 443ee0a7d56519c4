/*
 * Accepts regular files whose names end in ".gs". The check is case-sensitive, so ".GS" is
 * rejected.
 */
package ixlalor.gcfw.script;

import java.io.File;
import java.io.FileFilter;

/** 只要 .gs 脚本文件 */
public final class ValidFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".gs");
    }
}
