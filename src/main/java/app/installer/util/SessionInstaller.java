package app.installer.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import core.logging.Logger;

import org.apache.commons.io.FileUtils;

import io.fieldx.api.services.FieldXDeviceAdminService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs APKs through a PackageInstaller session. Each install call creates one session, streams
 * every file into it, then commits it.
 */
public class SessionInstaller extends ContextWrapper {

    PackageInstaller installer;

    public SessionInstaller(Context base) {
        super(base);
        installer = getPackageManager().getPackageInstaller();
    }

    // Commits the session; the result is delivered to FieldXDeviceAdminService
    private int commitSession(int sessionId, boolean logSuccess) {
        PackageInstaller.Session session = null;
        try {
            try {
                session = installer.openSession(sessionId);
            } catch (IOException e) {
                Logger.logException(SessionInstaller.class, e);
                return 0;
            }
            Intent intent = new Intent(getApplicationContext(), FieldXDeviceAdminService.class);
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            session.commit(pendingIntent.getIntentSender());
            session.close();
        } finally {
            if (session != null) {
                session.close();
            }
        }
        // The install outcome arrives only through the service intent, so this value carries no
        // result.
        return 1;
    }

    private static class SessionHolder {
        private PackageInstaller.SessionParams params;
    }

    /**
     * On IOException this returns 0, and callers then stop with -1.
     */
    private int createSession(PackageInstaller.SessionParams params) {
        try {
            if (params == null) {
                Log.d("SAInstaller", "doCreateSession: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!param is null");
            }
            return installer.createSession(params);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    private int streamToSession(
            int sessionId,
            String srcSpec,
            long totalBytes,
            String destName,
            boolean verbose) {
        // A source of "-" stands for standard input. For a regular file, its real length replaces
        // the caller's totalBytes, so the declared size matches what is streamed.
        boolean isStdIn = "-".equals(srcSpec);
        if (isStdIn) {
            srcSpec = null;
        } else if (srcSpec != null) {
            File file = new File(srcSpec);
            if (file.isFile()) {
                totalBytes = file.length();
            }
        }
        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            session = installer.openSession(sessionId);
            if (srcSpec != null) {
                in = new FileInputStream(srcSpec);
            }
            // Each file is written under destName from offset 0, so names must be unique within
            // one session.
            out = session.openWrite(destName, 0, totalBytes);

            int total = 0;
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                total += c;
                out.write(buffer, 0, c);
            }
            // Flushes the written bytes to storage before the session can be committed. Returns 0
            // on success and 1 on IOException.
            session.fsync(out);
            if (verbose) {
                System.out.println("Success: streamed " + total + " bytes");
            }
            return 0;
        } catch (IOException e) {
            Logger.logException(SessionInstaller.class, e);
            return 1;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (session != null) {
                    session.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File unzip(File file) throws IOException {
        // The extraction folder sits next to the zip and is named by the current millisecond
        // count.
        String folderName = "" + System.currentTimeMillis();

        byte[] buffer = new byte[1024];

        File folder = new File(file.getParent(),folderName);
        ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
        ZipEntry zipEntry;

        while ((zipEntry = zis.getNextEntry()) != null) {
            // Entries whose paths resolve outside the folder make the whole unzip fail.
            File newFile = resolveZipEntry(folder, zipEntry);

            // create directories for sub directories in zip
            if (zipEntry.isDirectory()) {
                if (!newFile.isDirectory() && !newFile.mkdirs()) {
                    throw new IOException("Failed to create directory " + newFile);
                }
            } else {
                File parent = newFile.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Failed to create directory " + parent);
                }

                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }
        }
        zis.closeEntry();
        zis.close();

        return folder;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling such
     * as /a/bc from matching the parent /a/b. An entry that resolves to the folder itself is also
     * rejected.
     */
    public static File resolveZipEntry(File parentDir, ZipEntry zipEntry) throws IOException {
        File child = new File(parentDir, zipEntry.getName());
        String normalizedParent = parentDir.getCanonicalPath();
        String normalizedChild = child.getCanonicalPath();
        if (!normalizedChild.startsWith(normalizedParent + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return child;
    }

    /**
     * MODE_FULL_INSTALL installs a complete app. The size is the sum of all streamed files, so the
     * system can reserve space.
     */
    private SessionHolder createSessionHolder(long size) {
        PackageInstaller.SessionParams sparams = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        SessionHolder sessionHolder = new SessionHolder();
        sessionHolder.params = sparams;
        sparams.setSize(size);

        return sessionHolder;
    }

    private int installSession(SessionHolder sessionHolder) {
        int sessionId = createSession(sessionHolder.params);
        System.out.println("Success: created install session [" + sessionId + "]");
        return sessionId;
    }

    private int streamEntry(long size, int sessionId, String fileName, String srcFile) {
        return streamToSession(
                sessionId,
                srcFile,
                size,
                fileName,
                true);
    }


    public int installDirectory(String absPath) {
        File file = new File(absPath);
        // If absPath is not a directory, listFiles returns null, the loop throws, and the method
        // returns -1.
        File[] listOfDirs = file.listFiles();
        Map<String, Long> fileList = new HashMap<>();
        int sessionId;
        long totalSize = 0;
        try {
            // Only top-level regular files are streamed; subdirectories are skipped.
            for (File dirItem : listOfDirs) {
                if (dirItem.isFile()) {
                    fileList.put(dirItem.getName(), dirItem.length());
                    totalSize += dirItem.length();
                }
            }
        } catch (Exception ex) {
            Logger.logException(SessionInstaller.class, ex);
            return -1;
        }

        SessionHolder sessionHolder = createSessionHolder(totalSize);
        sessionId = installSession(sessionHolder);
        if (sessionId == 0) {
            return -1;
        }

        // HashMap iteration order is unspecified, so files are streamed in no fixed order. A file
        // that fails to stream abandons the session.
        for (Map.Entry<String, Long> d : fileList.entrySet()) {
            if (streamEntry(d.getValue(), sessionId, d.getKey(), absPath + "/" + d.getKey()) != 0) {
                installer.abandonSession(sessionId);
                return -1;
            }
        }

        commitSession(sessionId, false);
        return sessionId;
    }

    public int installApks(String[] apkPaths) {
        int sessionId;
        HashMap<String, Long> fileList = new HashMap<>();
        HashMap<String, String> path = new HashMap<>();
        long totalSize = 0;
        try {
            for (String item : apkPaths) {
                File dirItem = new File(item);
                // The path only has to end in "apk". Both maps are keyed by file name, so of two
                // paths with the same name only the last one is kept.
                if (dirItem.isFile() && dirItem.getAbsolutePath().endsWith("apk")) {
                    fileList.put(dirItem.getName(), dirItem.length());
                    path.put(dirItem.getName(), item);
                    totalSize += dirItem.length();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        SessionHolder sessionHolder = createSessionHolder(totalSize);
        sessionId = installSession(sessionHolder);
        if (sessionId == 0) {
            return -1;
        }

        for (Map.Entry<String, Long> d : fileList.entrySet()) {
            if (streamEntry(d.getValue(), sessionId, d.getKey(), path.get(d.getKey())) != 0) {
                installer.abandonSession(sessionId);
                return -1;
            }
        }
        commitSession(sessionId, false);

        return sessionId;
    }

    public int installZip(String zipPath) {
        File zipFile = new File(zipPath);
        File extract = null;
        try {
            extract = unzip(zipFile);
            return installDirectory(extract.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (extract != null) {
                FileUtils.deleteQuietly(extract);
            }
        }

        return -1;


    }
}
