/*
 * Checks upZipFile on a real archive: nested folders are kept, a cancel from another thread stops
 * it mid-entry, and a later call still runs in full.
 */
package com.melsazo.google.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

    /**
     * 64 << 20 is 67,108,864 bytes, large enough that extraction is still copying when the watcher
     * thread sees the file appear.
     */
    private static final int BIG = 64 << 20;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipKeepsFoldersStopsWhenCancelledAndRunsAgainAfter() throws Exception {
        File zip = tmp.newFile("gapps.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("priv-app/GmsCore/GmsCore.apk"));
            out.write(new byte[] {1, 2, 3});
            out.putNextEntry(new ZipEntry("big.bin"));
            out.write(new byte[BIG]);
        }
        File big = new File(tmp.getRoot(), "cancelled/big.bin");
        // Spins until big.bin is created, then sets the flag, so the cancel lands during that
        // entry's copy loop.
        new Thread(() -> {
            while (!big.exists()) {
                Thread.onSpinWait();
            }
            ZipUtils.isCancelUnZip = true;
        }).start();
        assertFalse(ZipUtils.upZipFile(zip, tmp.getRoot() + "/cancelled"));
        // Shorter than BIG shows the copy stopped partway.
        assertTrue(big.length() < BIG);

        // The flag is still true from the cancel; this passes only because upZipFile clears it on
        // entry.
        assertTrue(ZipUtils.upZipFile(zip, tmp.getRoot() + "/whole"));
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(new File(tmp.getRoot(), "whole/priv-app/GmsCore/GmsCore.apk").toPath()));
        assertEquals(BIG, new File(tmp.getRoot(), "whole/big.bin").length());
    }
}
