/*
 * A FileFilter that accepts an entry only when it is a regular file.
 */
package ixlalor.gcfw.script;

import java.io.File;
import java.io.FileFilter;

/** 只要普通文件(不要目录) */
public final class FileOnlyFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isFile();
    }
}
