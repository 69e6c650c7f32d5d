/*
 * Extracts a ZIP archive into a destination folder, creating the folder in the constructor and any
 * missing parent folders for each file. File entries whose canonical path would fall outside the
 * destination are skipped. extractArchive returns true only when the whole archive is read without
 * an exception.
 */
package com.lanmetra.drumpadsm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PresetUnzipper {

    private String archivePath;

    private String destinationDir;

    public static String PRESET_NOT_FOUND_MESSAGE = "Preset archive not found! Please try again.";

    public PresetUnzipper(String archivePath, String destinationDir) {
        this.archivePath = archivePath;
        this.destinationDir = destinationDir;

        // Creates the destination folder as soon as the object is built, before any extraction.
        ensureDirectory("");
    }

    private void ensureDirectory(final String dir) {
        File f = new File(destinationDir + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public boolean extractArchive() {
        boolean success = false;

        try (FileInputStream  fileIn = new FileInputStream(archivePath);
             ZipInputStream zipIn = new ZipInputStream(fileIn)) {
            ZipEntry zipEntry = null;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    ensureDirectory(zipEntry.getName());
                } else {
                    // Entry names are appended to destinationDir with no separator, so it must end
                    // with one. With "/a/b" and entry "x.wav" the file becomes "/a/bx.wav", fails
                    // the check below and is skipped.
                    File outFile = new File(destinationDir + zipEntry.getName());
                    // Skip entries whose path would leave the destination directory
                    if (!outFile.getCanonicalPath().startsWith(
                            new File(destinationDir).getCanonicalPath() + File.separator)) {
                        zipIn.closeEntry();
                        continue;
                    }
                    // Archives need not list a file's folders as entries of their own.
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fileOut = new FileOutputStream(outFile)) {
                        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
                        byte b[] = new byte[1024];
                        int c;
                        // Copies the entry in chunks of up to 1024 bytes until read returns -1 at
                        // the end of the entry.
                        while ((c = zipIn.read(b)) != -1){
                            byteArrayOut.write(b, 0, c);
                            byte ret[] = byteArrayOut.toByteArray();
                            fileOut.write(ret);
                            byteArrayOut.reset();
                        }
                        zipIn.closeEntry();
                    }
                }
            }
            zipIn.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

}
