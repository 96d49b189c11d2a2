/*
 * Runs each download on its own thread. A shared set holds the ids and target folders of running
 * downloads, so a second request for the same id is dropped while the first runs. fetch streams
 * the response into a ".part" file beside the target folder and reports percent progress. It then
 * either unpacks the file with unzip or moves it into the folder under the URL's file name. On any
 * failure the target folder is deleted and the listener gets onFailure; otherwise onFinish gets
 * the folder's absolute path. All listener calls come from the download thread.
 */
package com.cydelor.store.extension.model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads store files on a worker thread. Archives (ZIP and the 7z-named packages, which the
 * server packs as zip) are unpacked into the target folder; other files are stored in it.
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();
    /**
     * Holds both ids and folder paths, so isDownloading answers true for either key while a
     * download runs.
     */
    private final Set<String> running = Collections.synchronizedSet(new HashSet<>());

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public boolean isDownloading(String key) {
        return running.contains(key);
    }

    public void download(final String id, final String url, final String dir, final int size,
                         final DownLoadType type, final DownloadListener listener) {
        // A repeated id gets no callback at all; only the first request's listener hears the
        // outcome. Only the id is checked here, not the folder.
        if (running.contains(id)) {
            return;
        }
        running.add(id);
        running.add(dir);
        new Thread(() -> {
            File target = new File(dir);
            String error = null;
            try {
                // onStart runs on the download thread, and an exception it throws counts as a
                // failed download.
                listener.onStart();
                fetch(url, target, size, type, listener);
            } catch (Exception e) {
                // Removes the whole target folder, including anything that was in it before this
                // download.
                deleteRecursively(target);
                error = String.valueOf(e.getMessage());
            }
            // Listeners are told only once the download no longer counts as running.
            running.remove(id);
            running.remove(dir);
            if (error == null) {
                listener.onFinish(target.getAbsolutePath());
            } else {
                listener.onFailure(error);
            }
        }, "store-download").start();
    }

    /** Downloads synchronously into the folder; used by the download thread. */
    static void fetch(String url, File target, int size, DownLoadType type, DownloadListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 seconds to connect and 30 seconds between reads. A stalled read throws, and
        // the download then fails.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        int code;
        try {
            code = conn.getResponseCode();
        } catch (IOException | RuntimeException e) {
            // The connection is released before the exception passes on to the download thread's
            // catch.
            conn.disconnect();
            throw e;
        }
        // Any code outside 200–299 fails the download. For example, 404 fails with the message
        // "HTTP 404".
        if (code / 100 != 2) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        // The server's length is used when it is known, otherwise the caller's size. When both are
        // 0, no progress is reported.
        long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : size;
        // The temporary file sits in the target's parent, named after the folder: ".../7/spring"
        // becomes ".../7/spring.part". With no parent, the current directory is used.
        File tmp = new File(target.getParentFile() == null ? new File(".") : target.getParentFile(),
                target.getName() + ".part");
        if (tmp.getParentFile() != null) {
            tmp.getParentFile().mkdirs();
        }
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[16 * 1024];
            long done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0 && listener != null) {
                    // Multiplying done by 100 as a long cannot overflow for large files, and min
                    // caps the result at 100 when more bytes arrive than the total. For example,
                    // 500,000 bytes done of 2,000,000 reports 25.
                    listener.onProgress((int) Math.min(100, done * 100 / total));
                }
            }
        } finally {
            conn.disconnect();
        }
        target.mkdirs();
        if (type == DownLoadType.ZIP || type == DownLoadType._7Z) {
            unzip(tmp, target);
            tmp.delete();
        } else {
            String name = new File(new URL(url).getPath()).getName();
            // A failed move becomes an IOException, so the download reports failure and the folder
            // is deleted.
            if (!tmp.renameTo(new File(target, name.isEmpty() ? "file" : name))) {
                throw new IOException("cannot store " + name);
            }
        }
    }

    /** Unpacks the archive into the folder; entries may not leave it. */
    public static void unzip(File zip, File dir) throws IOException {
        // The trailing separator matters: it stops a sibling folder such as "/res/pack2" from
        // passing the prefix test for "/res/pack".
        String base = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buf = new byte[16 * 1024];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Canonical paths resolve "..": with base "/data/res/", the entry "../x" resolves
                // to "/data/x" and is rejected, which ends the whole unpack.
                if (!out.getCanonicalPath().startsWith(base)) {
                    throw new IOException("bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here as well, because a file's folder entry may come
                // after the file in the archive or be missing from it.
                out.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    int n;
                    // in.read reads only the current entry and returns -1 at its end. A file that
                    // is already there is overwritten.
                    while ((n = in.read(buf)) > 0) {
                        o.write(buf, 0, n);
                    }
                }
            }
        }
    }

    /**
     * Works depth first, because File.delete removes only empty folders. A plain file lists as
     * null and is simply deleted.
     */
    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        file.delete();
    }
}
