/*
 * Static helpers for files on Android: loading an app asset or a file path fully into memory,
 * extracting a zip archive, and reporting free space and temporary picture paths. The two stream
 * loaders choose their source the same way: a relative name with a Context is opened through the
 * AssetManager, and anything else is opened as a file. Each returns a ByteArrayInputStream holding
 * every byte. The zip extraction is handed to DensityUtils.runInBackground as a Runnable, and each
 * listener call is posted through DensityUtils.runOnMainThread.
 */
package com.cydelor.mediabridgelib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.cydelor.common.utils.DensityUtils;
import com.cydelor.ai.util.FileUtils;
import com.cydelor.common.utils.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BZFileUtil {
    private static final String TAG = "BZFileUtil";

    /**
     * With a null context the asset branch can never be taken, so every name, relative or not, is
     * opened as a file path.
     */
    public static InputStream openInputStream(String assetName) {
        return openInputStream(assetName, null);
    }

    /**
     * Loads the same way as openInputStream(String, Context), but always copies with a plain
     * 1024-byte loop and never hands the stream to FileUtils.
     */
    public static InputStream openInputStreamWithOutEncrpt(String assetName, Context context) {
        InputStream fis = null;
        // A null or empty name returns null without touching assets or the file system.
        if (TextUtils.isEmpty(assetName)) {
            return fis;
        }
        try {
            // Only a name without a leading "/" and with a non-null context is read from assets.
            // For example, "a/b.png" with a context is an asset, while "/a/b.png" is always a
            // file.
            if (!assetName.startsWith("/") && (context != null)) {
                AssetManager am = context.getAssets();
                InputStream in = am.open(assetName);

                // The whole source is copied into memory, so the returned stream no longer depends
                // on the closed source and its size is bounded by available heap.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len = 0;
                try {
                    while ((len = in.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                }
                buf = bos.toByteArray();
                fis = new ByteArrayInputStream(buf);
                bos.close();
            } else {
                File file = new File(assetName);
                // A missing file yields null. The finally block then returns the still-null fis.
                if (!file.exists()) {
                    return null;
                }
                InputStream in = new FileInputStream(file);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len = 0;
                try {
                    while ((len = in.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                }
                buf = bos.toByteArray();
                fis = new ByteArrayInputStream(buf);
                bos.close();

            }
        } finally {
            // Closing a ByteArrayInputStream has no effect, so the caller can still read the
            // returned stream. Because the finally block returns, any exception thrown while
            // opening or reading is discarded, and the caller gets null since fis is only set
            // after a full read.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return fis;
        }
    }

    /**
     * Same source selection, null handling and in-memory buffering as
     * openInputStreamWithOutEncrpt. The only difference is that names not containing "thumb" are
     * copied through FileUtils.copyStream.
     */
    public static InputStream openInputStream(String assetName, Context context) {
        InputStream fis = null;
        if (TextUtils.isEmpty(assetName)) {
            return fis;
        }
        try {
            if (!assetName.startsWith("/") && (context != null)) {
                AssetManager am = context.getAssets();
                InputStream in = am.open(assetName);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf;
                try {
                    // thumbnails are copied as they are, everything else goes through FileUtils
                    if (assetName.contains("thumb")) {
                        buf = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buf)) != -1) {
                            bos.write(buf, 0, len);
                        }
                    } else {
                        FileUtils.copyStream(in, bos);
                    }
                } finally {
                    in.close();
                }
                buf = bos.toByteArray();
                fis = new ByteArrayInputStream(buf);
                bos.close();
            } else {
                File file = new File(assetName);
                if (!file.exists()) {
                    return null;
                }
                InputStream in = new FileInputStream(file);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf;
                try {
                    // contains checks the whole path, including directories. For example,
                    // "/data/thumbs/a.png" takes the plain copy even though its file name has no
                    // "thumb".
                    if (assetName.contains("thumb")) {
                        buf = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buf)) != -1) {
                            bos.write(buf, 0, len);
                        }
                    } else {
                        FileUtils.copyStream(in, bos);
                    }
                } finally {
                    in.close();
                }
                buf = bos.toByteArray();
                fis = new ByteArrayInputStream(buf);
                bos.close();

            }
        }  finally {
            // As in the other loader, closing the byte-array stream leaves it readable, and the
            // return here swallows any exception from the try block.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return fis;
        }
    }


    public static void unzipByAsyncTask(String zipFilePath, String unzipDir) {
        unzipByAsyncTask(zipFilePath, unzipDir, null,null);
    }

    public static void unzipByAsyncTask(String zipFilePath, String unzipDir, FileUtils.UnzipListener listener) {
        unzipByAsyncTask(zipFilePath, unzipDir, listener, null);
    }



    /**
     * unzipDir must be non-null, because endsWith is called on it before any work is scheduled.
     * The listener and progressListener may each be null, and null ones are simply not called.
     */
    public static void unzipByAsyncTask(final String zipFilePath, final String unzipDir, final FileUtils.UnzipListener listener, final FileUtils.UnzipProgressListener progressListener) {
        // A trailing slash is added so entry names can be appended directly. For example, "/x/out"
        // becomes "/x/out/", and entry "a.txt" maps to "/x/out/a.txt".
        final String finalOutputDir = unzipDir.endsWith("/") ? unzipDir : unzipDir + "/";

        DensityUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("FileUtils", "unzip : " + zipFilePath);

                   // Records whether this call created the output directory. Only the
                   // file-not-found branch uses it, to delete that directory again.
                   boolean unzipDirNotExits = false;
                   File unzipDirFile = new File(finalOutputDir);
                   if (!unzipDirFile.isDirectory()) {
                       unzipDirFile.mkdirs();
                       unzipDirNotExits = true;
                   }

                   FileInputStream fis;
                   try {
                       fis = new FileInputStream(new File(zipFilePath));
                   } catch (FileNotFoundException e) {
                       e.printStackTrace();
                       if (listener != null) {
                           DensityUtils.runOnMainThread(new Runnable() {
                               @Override
                               public void run() {
                                   listener.onFail(zipFilePath, "file not found");

                               }
                           });
                       }
                       // remove the output directory again if it was created for this call
                       if (unzipDirNotExits) {
                           FileUtils.deleteFile(unzipDirFile.getPath());
                       }
                       return;
                   }

                   // fileLen is the byte count the zip file reports as available. If that call
                   // fails, fileLen stays 0 and no progress is ever reported because of the
                   // fileLen > 0 check.
                   long fileLen = 0L;
                   try {
                       fileLen = fis.available();
                   } catch (IOException e) {
                       e.printStackTrace();
                   }


                // closing the zip stream also closes fis
                ZipInputStream zipFin = new ZipInputStream(fis);
                try {
                    // The canonical form resolves "..", "." and links, so the containment test
                    // below compares real locations.
                    String canonicalOutputDir = unzipDirFile.getCanonicalPath();
                    ZipEntry zipEntry;
                    long readLen = 0L;
                    while ((zipEntry = zipFin.getNextEntry()) != null) {
                        String fileName = finalOutputDir + zipEntry.getName();
                        // reject entries that would end up outside the output directory
                        String canonicalPath = new File(fileName).getCanonicalPath();
                        // Appending the separator stops a sibling with a shared prefix from
                        // passing. With output "/x/out", entry "../outside/f" resolves to
                        // "/x/outside/f" and is rejected, which fails the whole extraction through
                        // the IOException branch.
                        if (!canonicalPath.equals(canonicalOutputDir)
                                && !canonicalPath.startsWith(canonicalOutputDir + File.separator)) {
                            throw new IOException("zip entry outside of output dir: " + zipEntry.getName());
                        }
                        if (zipEntry.isDirectory()) {
                            File zipFolder = new File(fileName);
                            if (!zipFolder.isDirectory()) {
                                zipFolder.mkdirs();
                            }
                        } else {
                            FileUtils.createFile(fileName);
                            // false truncates any existing file, so re-extracting over an earlier
                            // run replaces the contents instead of appending.
                            FileOutputStream zipFout = new FileOutputStream(fileName, false);
                            byte[] bytes = new byte[4096];
                            int len;
                            try {
                            while ((len = zipFin.read(bytes)) != -1) {
                                // readLen adds up the uncompressed bytes of every entry so far,
                                // while fileLen counts bytes of the zip file itself, so the two
                                // are measured on different data.
                                readLen += len;
                                // The final copies are needed because the anonymous Runnable can
                                // only capture effectively final locals. One progress callback is
                                // posted for each chunk of up to 4096 bytes read.
                                final long finalReadLen = readLen;
                                final long finalFileLen = Long.valueOf(fileLen);
                                if (fileLen > 0 && progressListener != null) {
                                    DensityUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressListener.onProgress(zipFilePath, finalReadLen, finalFileLen);
                                        }
                                    });
                                }

                                zipFout.write(bytes, 0, len);
                            }
                            zipFin.closeEntry();
                            } finally {
                                zipFout.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        DensityUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFail(zipFilePath, " IO exception ");
                            }
                        });
                    }
                    // Returning here skips onSuccess, but the finally block below still closes
                    // zipFin and with it fis.
                    return;
                }finally {
                    try {
                        zipFin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reached only when every entry was read without an IOException, so onSuccess and
                // onFail are never both posted by one call.
                if (listener != null) {
                    DensityUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(zipFilePath);
                        }
                    });
                }
            }
        });

    }
    /**
     * Multiplying the long values gives the free bytes, and the two divisions truncate to whole
     * megabytes. For example, 4096-byte blocks times 262144 free blocks gives 1073741824 bytes,
     * which returns 1024. Anything under 1 MB returns 0.
     */
    public static long getDataDirLeftSpace() {
        String path = Environment.getDataDirectory().getPath();
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        long availableSpace = (blockSize * availableBlocks) / 1024/1024;
        Logger2.debug(TAG, "data dir left space = " + availableSpace + "MB");
        return availableSpace;
    }
    /**
     * Only builds a path under the app's files directory and creates nothing on disk. Two calls in
     * the same millisecond return the same path.
     */
    public static String createTmpPicPath(Context context) {
        return context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "temp_" + System.currentTimeMillis() + ".jpg";
    }
}
