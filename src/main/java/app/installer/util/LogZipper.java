package app.installer.util;

import android.content.Context;

import core.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import io.fieldx.lib.FieldXLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class LogZipper {

    /**
     * Returns null when the directory is missing or cannot be listed, when zipping throws, or when
     * the result does not open as a zip.
     */
    public static File zipLogs(Context context, String packageName, String path) throws FileNotFoundException {
        File file = buildZipFile(context, packageName);
        FileOutputStream fos = new FileOutputStream(file);
        if (zipDirectory(new File(path), fos) && isValidZip(file))
            return file;

        Logger.error(LogZipper.class, "Generated ZIP file for pushing logs is Invalid. Check...");
        IOUtils.closeQuietly(fos);
        return null;
    }

    /**
     * Builds zip file with package name and date included; the zips folder is cleared first
     *
     * @param context     activity context
     * @param packageName package name
     * @return zip file in the zips folder
     */
    private static File buildZipFile(Context context, String packageName) {
        File zipsFolder = new File(FieldXLibrary.getFieldXBaseDir(context), "zips");
        // Clearing the whole folder first leaves only the newest zip. For example, package a.b.c
        // gives "a_b_c_" followed by the date in yyyy_MMM_dd form.
        FileUtils.deleteQuietly(zipsFolder);
        zipsFolder.mkdirs();
        String fileName = StringUtils.replaceChars(packageName, '.', '_') + "_"
                + DateTime.now().toString("yyyy_MMM_dd") + ".zip";
        return new File(zipsFolder, fileName);
    }

    /**
     * Check if Zip is valid and non-corrupted
     *
     * @param targetFile created zip file
     * @return - true for zip valid, false zip is corrupted
     */
    static boolean isValidZip(File targetFile) {

        // This only checks that ZipFile can open the archive's directory; entry contents are never
        // read.
        ZipFile zip;
        try {
            zip = new ZipFile(targetFile);
        } catch (IOException e) {
            return false;
        }

        try {
            zip.close();
        } catch (IOException e) {
            // a failed close does not make the zip invalid
        }

        return true;
    }

    /**
     * Zip the contents of the directory into the given stream
     */
    static public boolean zipDirectory(File dir, OutputStream out) {
        try {
            String dirPath = dir.getAbsolutePath();
            Logger.info(LogZipper.class, "Zipping for logs: " + dirPath);
            if (dir.exists() && dir.listFiles() != null) {
                ZipOutputStream zip = new ZipOutputStream(out);
                // trim is the path length plus one separator. For dir /x/logs, file
                // /x/logs/a/b.txt becomes entry "a/b.txt".
                addFilesToZip(dir, zip, dir.getPath().length() + 1);
                // Closing the zip stream also closes out, which finishes the file before it is
                // validated.
                zip.close();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.logException(LogZipper.class, e);
            return false;
        }
    }

    /**
     * Add the files of the directory modified within the last 24 hours to a already open zip stream
     *
     * @param dir  Folder to add
     * @param zip  open ZipOutputStream
     * @param trim size of parent path that will be trimmed from entry in zip
     * @throws IOException thrown if any of the file access operations failed
     */
    static private void addFilesToZip(File dir, ZipOutputStream zip, int trim) throws IOException {
        // iterate through the array of files, adding each recent file to the zip file
        File[] files = dir.listFiles();

        for (File file : files) {
            // Only files modified within the last 86,400,000 ms (24 hours) are added. Directories
            // get no entry of their own, so empty ones are left out.
            if (file.isFile() && (System.currentTimeMillis() - file.lastModified()) < 24 * 60 * 60 * 1000) {
                // Add the file to the zip
                ZipEntry zipEntry = new ZipEntry(file.getPath().substring(trim));
                zip.putNextEntry(zipEntry);
                try (FileInputStream in = new FileInputStream(file)) {
                    // Transfer bytes from the file to the zip file
                    IOUtils.copy(in, zip);
                } catch (Exception e) {
                    // A failed copy still leaves the entry in place, and closing it lets later
                    // files be added.
                    Logger.logException(LogZipper.class, e);
                }
                // Complete the entry
                zip.closeEntry();
            } else if (file.isDirectory()) {
                // Add the directory recursively
                addFilesToZip(file, zip, trim);
            }
        }
    }
}
