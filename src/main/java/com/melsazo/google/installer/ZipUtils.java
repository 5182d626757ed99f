/*
 * Extracts every entry of a zip archive under a target folder, recreating its directory tree, and
 * lets another thread stop the work through the shared static flag. The flag is cleared when each
 * call starts, then checked before each entry and before each buffered write. On a cancel the call
 * returns false and leaves whatever was already written on disk.
 */
package com.melsazo.google.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具类
 */
public class ZipUtils {

    /**
     * 取消解压开关，每次解压开始时清除
     */
    public static boolean isCancelUnZip;

    /**
     * 解压zipFile到folderPath，保留目录结构
     *
     * @return 解压完成返回true，被取消返回false
     * @throws IOException 压缩包损坏或写入出错
     */
    public static boolean upZipFile(File zipFile, String folderPath) throws IOException {
        // Cleared first so a cancel left over from an earlier run does not stop this one; a cancel
        // set before the call begins is therefore lost.
        isCancelUnZip = false;
        try (ZipFile zf = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                if (isCancelUnZip) {
                    return false;
                }
                ZipEntry entry = entries.nextElement();
                File file = new File(folderPath, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // The parent exists as a File because the path was built from folderPath, and it
                // is created here since a zip may list files without their folder entries.
                file.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(entry);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024 * 10];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        // Checked once per 10 KB chunk, so a cancel stops even inside one large
                        // entry; the streams still close, but the partial file stays.
                        if (isCancelUnZip) {
                            return false;
                        }
                        out.write(buffer, 0, len);
                    }
                }
            }
            // Reached only after every entry has been copied in full.
            return true;
        }
    }
}
