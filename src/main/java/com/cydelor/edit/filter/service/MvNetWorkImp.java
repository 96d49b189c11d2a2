/*
 * Downloads a file from a URL to a local path, extracting it first when it is a 7z archive, and
 * reports start, progress, finish and failure through a callback posted to the main thread.
 * download keeps one ListenerProxy per key in downloadListenerMap, so a repeat request for a
 * running key only swaps the listener and starts no second transfer. The Retrofit callback passes
 * the response to writeFile2Disk on a background thread. writeFile2Disk streams into "temp_<name>"
 * and then calls zip to extract or rename into place. Every ending (finish, failure, incomplete,
 * timeout) removes the key under lock, so a later call can start afresh.
 */
package com.cydelor.edit.filter.service;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cydelor.store.extension.model.DownLoadType;
import com.cydelor.base.lib7z.Z7Extractor;
import com.cydelor.base.net.HostProvider;
import com.cydelor.common.utils.AppContextHolder;
import com.cydelor.common.utils.DensityUtils;
import com.cydelor.common.utils.FileUtils2;
import com.cydelor.common.utils.SevenZUtils;
import com.cydelor.common.utils.AppVersionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import td.RetrofitFactory;

import download.FileWriteCallback;

import xb.ExtractListener;

public enum MvNetWorkImp {
    /**
     * Sole constant; the shared service, lock and map are built once for it by the private
     * constructor.
     */
    INSTANCE {
        @Override
        public void download(String key, String url, String path, long totalLength, DownLoadType downLoadType, FileWriteCallback listener) {
            // An empty path or URL returns without calling the listener at all.
            if (TextUtils.isEmpty(path)) {
                return;
            }
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // Without an explicit key the target path identifies the download
            final String downloadKey;
            if (TextUtils.isEmpty(key)) {
                downloadKey = path;
            } else {
                downloadKey = key;
            }
            FileWriteCallback existing;
            synchronized (lock) {
                existing = downloadListenerMap.get(downloadKey);
            }
            // An existing target file counts as finished: onFinish runs on the caller's thread,
            // directly rather than through a proxy.
            if (FileUtils2.isFileExist(path)) {
                if (listener != null) {
                    listener.onFinish(path);
                }
                return;
            }
            // The proxy is registered before the request is enqueued, so calls arriving while the
            // transfer runs find it and take the branch below.
            if (existing == null) {
                final ListenerProxy proxy = new ListenerProxy(downloadKey, listener);
                downloadListenerMap.put(downloadKey, proxy);
                Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A null body gets no background work; the key is dropped and the failure
                        // is delivered on the callback's own thread, not posted.
                        if (response.body() != null) {
                            DensityUtils.runOnBackground(() -> writeFile2Disk(downloadKey, response, path, totalLength, proxy, downLoadType));
                        } else {
                            synchronized (lock) {
                                downloadListenerMap.remove(downloadKey);
                            }
                            if (proxy.listener != null) {
                                proxy.listener.onFailure(call.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        synchronized (lock) {
                            downloadListenerMap.remove(downloadKey);
                        }
                        DensityUtils.runOnMainThread(() -> {
                            if (proxy.listener != null) {
                                proxy.listener.onFailure(call.toString());
                            }
                        });
                        Log.e(TAG, "down load failure.");
                    }
                };
                // URLs ending in ".7z" go to the device variant, which also sends the app version
                // code, SDK level and device model as query parameters.
                if (url.endsWith(".7z")) {
                    mMvService.fetchFileWithDevice(url, "true", String.valueOf(AppVersionUtils.getVersionCode(AppContextHolder.getContext())),
                            String.valueOf(Build.VERSION.SDK_INT), Build.MODEL).enqueue(callback);
                } else {
                    mMvService.fetchFile(url, "true").enqueue(callback);
                }
                return;
            }
            // A download for this key is already running: hand it the new listener
            if (existing instanceof ListenerProxy) {
                ((ListenerProxy) existing).setListener(listener);
            }
        }
    };

    private static final String TAG = "MvNetWorkImp";
    /**
     * Guards removals from, and the first lookup in, downloadListenerMap; the same monitor is used
     * by ListenerProxy through MvNetWorkImp.this.
     */
    protected final Object lock = new Object();

    /**
     * Maps a download key to its ListenerProxy while that download is in flight.
     */
    protected final Map<String, FileWriteCallback> downloadListenerMap = new ConcurrentHashMap<>();
    protected final MvService mMvService;

    public abstract void download(String key, String url, String path, long totalLength, DownLoadType downLoadType, FileWriteCallback listener);

    /**
     * The service targets the host given by HostProvider when the enum constant is created.
     */
    private MvNetWorkImp() {
        this.mMvService = RetrofitFactory.newRetrofit(HostProvider.INSTANCE.getHost(), 60).create(MvService.class);
    }

    /**
     * Forwards every event to whichever listener is current when the posted runnable runs, so a
     * setListener call redirects events not yet delivered. Terminal events also free the key.
     */
    class ListenerProxy implements FileWriteCallback {
        private String key;
        private FileWriteCallback listener;

        public ListenerProxy(String key, FileWriteCallback listener) {
            this.key = key;
            this.listener = listener;
        }

        public void setListener(FileWriteCallback fileWriteCallback) {
            this.listener = fileWriteCallback;
        }

        @Override
        @SuppressLint("RestrictedApi")
        public void onProgress(String filePath, int progress) {
            DensityUtils.runOnMainThread(() -> {
                FileWriteCallback fileWriteCallback = this.listener;
                if (fileWriteCallback != null) {
                    fileWriteCallback.onProgress(filePath, progress);
                }
            });
        }

        @Override
        @SuppressLint("RestrictedApi")
        public void onStart() {
            DensityUtils.runOnMainThread(() -> {
                FileWriteCallback fileWriteCallback = this.listener;
                if (fileWriteCallback != null) {
                    fileWriteCallback.onStart();
                }
            });
        }

        @Override
        @SuppressLint("RestrictedApi")
        public void onFailure(String msg) {
            DensityUtils.runOnMainThread(() -> {
                FileWriteCallback fileWriteCallback = this.listener;
                if (fileWriteCallback != null) {
                    fileWriteCallback.onFailure(msg);
                }
            });
            // Removal happens right away on the calling thread, even before the posted failure
            // reaches the listener.
            synchronized (MvNetWorkImp.this.lock) {
                MvNetWorkImp.this.downloadListenerMap.remove(this.key);
            }
        }

        @Override
        @SuppressLint("RestrictedApi")
        public void onFinish(String filePath) {
            DensityUtils.runOnMainThread(() -> {
                FileWriteCallback fileWriteCallback = this.listener;
                if (fileWriteCallback != null) {
                    fileWriteCallback.onFinish(filePath);
                }
            });
            synchronized (MvNetWorkImp.this.lock) {
                MvNetWorkImp.this.downloadListenerMap.remove(this.key);
            }
        }
    }

    /**
     * For each file in dir ending with suffix, copies it through FileUtils2.copyFile to
     * "temp_<base><suffix>", deletes the original and renames the copy back. Example: "a.mp4"
     * becomes "temp_a.mp4" and then "a.mp4" again. The base ends at the first occurrence of
     * suffix, so "x.mp4.mp4" yields "temp_x.mp4".
     */
    private static void decrypt(String dir, final String suffix) {
        File dirFile = new File(dir);
        if (dirFile.exists()) {
            File[] aacFileName = dirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File parent, String name) {
                    return name.endsWith(suffix);
                }
            });
            if (aacFileName != null && aacFileName.length > 0) {
                for (File mp4f : aacFileName) {
                    String mp4FileName = mp4f.getName();
                    if (!TextUtils.isEmpty(mp4FileName)) {
                        File mp4FNHidden = new File(dirFile, "temp_" + mp4FileName.substring(0, mp4FileName.indexOf(suffix)) + suffix);
                        FileUtils2.copyFile(mp4f, mp4FNHidden);
                        FileUtils2.deleteFile(mp4f);
                        mp4FNHidden.renameTo(mp4f);
                    }
                }
            }
        }
    }

    /**
     * Called with the final target path after a 7z extraction; when that path is a plain file,
     * listFiles gives null and nothing happens.
     */
    private void needDecryptFile(final String fullFilePath) {
        decrypt(fullFilePath, ".aac");
        decrypt(fullFilePath, ".mp4");
    }

    /**
     * Returns false only when a 7z extraction fails or leaves no output; otherwise it places the
     * result at file and calls onFinish. Example: target /d/f with temp /d/temp_f extracts into
     * /d/tmp7zpf, and that folder's first entry, say /d/tmp7zpf/x, is renamed to /d/f.
     */
    private boolean zip(DownLoadType downLoadType, FileWriteCallback listener, File tempFile, File file) {
        String fileNameNoType = tempFile.getAbsolutePath();
        File filesDir = new File(file.getParent(), "tmp7zp" + file.getName());
        if (downLoadType == DownLoadType._7Z) {
            filesDir.mkdirs();
            try {
                // Held in an array so the anonymous ExtractListener can record the error id it
                // receives.
                final int[] result = {0};
                int result2 = SevenZUtils.extract7z(fileNameNoType, filesDir.getAbsolutePath(), false);
                result[0] = result2;
                Log.d(TAG, "extract7z result: " + result2);
                if (result[0] != 0) {
                    // Retry with the native extractor
                    FileUtils2.deleteFile(filesDir);
                    if (!filesDir.exists()) {
                        filesDir.mkdirs();
                    }
                    // Second attempt into a fresh, empty folder; only an onError callback can mark
                    // it as failed.
                    Z7Extractor.extractFile(fileNameNoType, filesDir.getAbsolutePath(), new ExtractListener() {
                        @Override
                        public void onError(int id, String err) {
                            Log.e(TAG, "extractFile onError : " + err);
                            super.onError(id, err);
                            result[0] = id;
                        }
                    });
                    Log.d(TAG, "second time extract7z result: " + result[0]);
                    if (result[0] != 0) {
                        FileUtils2.deleteFile(filesDir);
                        return false;
                    }
                }
            } catch (Exception e) {
                FileUtils2.deleteFile(filesDir);
                return false;
            }
            FileUtils2.deleteFile(tempFile);
            // A null listing leaves filesDir as the extraction folder itself, which is then
            // renamed to the target as a whole.
            File[] targetFile = filesDir.listFiles();
            if (targetFile != null) {
                if (targetFile.length <= 0) {
                    FileUtils2.deleteFile(filesDir);
                    return false;
                }
                if (targetFile[0] == null) {
                    FileUtils2.deleteFile(filesDir);
                    return false;
                }
                filesDir = targetFile[0];
            }
            filesDir.renameTo(file);
        } else {
            tempFile.renameTo(file);
        }
        if (downLoadType == DownLoadType._7Z) {
            needDecryptFile(file.getPath());
        }
        // For 7z, last is normally the picked entry, so its parent, the extraction folder, is
        // removed. Otherwise this removes a leftover "tmp7zp<name>" path if one exists.
        String last = filesDir.getAbsoluteFile().toString();
        if (downLoadType == DownLoadType._7Z) {
            FileUtils2.deleteFile(new File(last.substring(0, last.lastIndexOf(File.separator))));
        } else if (!TextUtils.isEmpty(last)) {
            FileUtils2.deleteFile(new File(last));
        }
        listener.onFinish(file.getAbsolutePath());
        return true;
    }

    /**
     * Must run off the main thread, since it blocks on network reads and extraction. listener is
     * expected to be the ListenerProxy, so each event is posted to the main thread and terminal
     * events also clear the key.
     */
    protected void writeFile2Disk(final String key, Response<ResponseBody> response, final String path, long totalLength, FileWriteCallback listener, DownLoadType downLoadType) {
        listener.onStart();
        final File file = new File(path);
        String parent = file.getParent();
        FileUtils2.createDir(parent);
        final File tempFile = new File(parent, "temp_" + file.getName());
        if (response.body() == null) {
            listener.onFailure("response.body()=null");
            return;
        }
        final InputStream is = response.body().byteStream();
        // A server-reported length replaces the caller's totalLength; a negative value means
        // unknown, and the caller's value stays.
        if (response.body().contentLength() >= 0) {
            totalLength = response.body().contentLength();
        }
        // The timer only sets a flag, and the flag is checked between reads, so a read that blocks
        // is not cut short.
        final Timer timer = new Timer();
        final boolean[] ok = {false};
        OutputStream fos = null;
        try {
            // Abort the download after five minutes
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e("zjs", "zjs::timeout!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    ok[0] = true;
                    timer.cancel();
                }
            }, 300000L);
            fos = new FileOutputStream(tempFile);
            byte[] buf = new byte[4096];
            int lenTotal = 0;
            int len = -1;
            long currentLength = 0;
            while (true) {
                // The flag is tested after a read returns, so a chunk that arrives after the
                // timeout is read but never written.
                if (-1 == (len = is.read(buf))
                    || ok[0]) {
                    break;
                }
                fos.write(buf, 0, len);
                lenTotal = len;
                currentLength += lenTotal;
                // Example: totalLength 8192, after the first 4096-byte chunk progress =
                // 100*4096/8192 = 50. With an unknown length progress stays at 0.
                int progress = totalLength > 0 ? (int) ((100 * currentLength) / totalLength) : 0;
                listener.onProgress(path, progress);
                // With a known length, finishing depends on the count reaching totalLength, not on end of stream.
                if (totalLength > 0 && currentLength >= totalLength) {
                    timer.cancel();
                    if (!zip(downLoadType, listener, tempFile, file)) {
                        listener.onFailure("解压错误！");
                    }
                    synchronized (this.lock) {
                        this.downloadListenerMap.remove(key);
                    }
                }
            }
            // Reached after end of stream or a timeout. A stream that ends short of a known length
            // is reported as incomplete. With totalLength <= 0, currentLength can never be below
            // it, so the next branch extracts whatever arrived. A completed known-length download
            // was already handled inside the loop and matches neither branch.
            if (!ok[0] && currentLength < totalLength) {
                timer.cancel();
                listener.onFailure("incomplete");
                synchronized (this.lock) {
                    this.downloadListenerMap.remove(key);
                }
            } else if (!ok[0] && totalLength <= 0) {
                timer.cancel();
                if (!zip(downLoadType, listener, tempFile, file)) {
                    listener.onFailure("解压错误！");
                }
                synchronized (this.lock) {
                    this.downloadListenerMap.remove(key);
                }
            }
        } catch (FileNotFoundException e) {
            listener.onFailure(e.getMessage());
            synchronized (this.lock) {
                this.downloadListenerMap.remove(key);
            }
            e.printStackTrace();
        } catch (IOException e) {
            listener.onFailure(e.getMessage());
            synchronized (this.lock) {
                this.downloadListenerMap.remove(key);
            }
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The timeout failure is sent only after both streams are closed, which is what ends a
            // transfer the flag stopped.
            if (ok[0]) {
                synchronized (this.lock) {
                    this.downloadListenerMap.remove(key);
                }
                listener.onFailure("timeout");
            }
            timer.cancel();
            ok[0] = false;
        }
    }
}
