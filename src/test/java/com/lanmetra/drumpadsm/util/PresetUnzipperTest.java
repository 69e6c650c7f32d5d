package com.lanmetra.drumpadsm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PresetUnzipperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractsFilesWhoseFolderHasNoEntryOfItsOwn() throws Exception {
        File zip = folder.newFile("5.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("5/5_1.wav"));
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
        }
        String presets = folder.getRoot() + "/presets/";
        assertTrue(new PresetUnzipper(zip.getPath(), presets).extractArchive());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(presets + "5/5_1.wav").toPath()));
    }
}
