/*
 * Prepares stamp folders on disk from a URL list and downloads single stamp images in the
 * background. loadStamp asks StampDownloader for the list. On success, prepareStamp writes
 * config.json, numbered subfolders, a url file and per-index marker files, then reloads the
 * folder, and the caller hears success only if the url file exists. startDownload runs one
 * DownloadTask per save path on the shared executor, tracked in runningTasks, which cancelAll
 * flags and then discards.
 */
package stamp;

import download.StampDownloader;
import download.StampDownloader.DownloadListener;
import com.cydelor.common.utils.Logger2;
import model.StampFolder;
import model.StampInfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cydelor.advanceditor.shop.async.AsyncTask;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.mediabridgelib.util.CommonUtil;
import com.cydelor.mediabridgelib.util.ScreenSizeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampManager {

    private static StampManager instance = new StampManager();

    StampDownloader downloader = StampDownloader.getInstance();

    /**
     * Keyed by the save path of each stamp image. It is created lazily in startDownload and set
     * back to null by cancelAll.
     */
    HashMap<String, DownloadTask> runningTasks = null;

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable runnable) {
            // Threads are named AsyncTask #1, AsyncTask #2 and so on, from one counter shared by
            // the pool.
            return new Thread(runnable, "AsyncTask #" + this.counter.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue(20);
    /**
     * Five core threads. ThreadPoolExecutor adds threads beyond them only when the 20-slot queue
     * is full, up to 128, and extra idle threads end after one second. With 128 threads busy and a
     * full queue, the oldest queued task is discarded to admit the new one, so that task never
     * runs and its callback is never called.
     */
    public static final Executor executor = new ThreadPoolExecutor(5, 128, 1L, TimeUnit.SECONDS, workQueue, threadFactory,new ThreadPoolExecutor.DiscardOldestPolicy());

    private StampManager() {

    }

    /**
     * For folder name hearts and size 3, writes {"name":"Hearts","list":["000","001","002"]} to
     * config.json in the folder root. An empty name writes nothing, and write errors are dropped.
     */
    private void writeConfig(StampFolder dir, int size) {

        String name = dir.getName();
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // Upper first letter
        String upperName = name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);

        JSONArray jArray = new JSONArray();
        for (int i = 0; i < size; i++) {
            String index = String.format("%03d", i);
            jArray.put(index);
        }

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("name", upperName);
            jObject.put("list", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(dir.mRoot + "/config.json"));
            fos.write(jObject.toString().getBytes());
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (NullPointerException e) {
        } finally {
            CommonUtil.closeSilently(fos);
        }
    }

    private void prepareStamp(StampFolder dir, List<String> urlList) {

        File file = new File(dir.mRoot);
        if (!file.exists()) {
            // mkdir creates only the last path level, so the parent of mRoot must already exist.
            file.mkdir();
        }

        int size = urlList.size();
        // All files are written before reload, so the folder reloads from the finished layout. The
        // index names match across config.json, the subfolders and the marker folders.
        writeConfig(dir, size);
        createFolders(dir, size);
        writeUrlFile(dir, urlList);
        createUrlFolders(dir, urlList);

        dir.reload();
    }

    private void createFolders(StampFolder dir, int size) {

        for (int i = 0; i < size; i++) {
            // Index 7 gives <root>/007, the same padded form used in config.json.
            String folder = String.format("%s/%03d", dir.mRoot, i);
            File file = new File(folder);
            file.mkdir();
        }
    }

    private void writeUrlFile(StampFolder dir, List<String> urlList) {
        StringBuilder sb = new StringBuilder();
        for (String zipUrl : urlList) {
            // Each URL ends with a newline, including the last.
            sb.append(zipUrl + "\n");
        }

        FileOutputStream fos = null;
        // Write url to file
        try {
            fos = new FileOutputStream(new File(dir.mRoot + "/url"));
            fos.write(sb.toString().getBytes());
        } catch (FileNotFoundException e) {
            // Deleting the partial file makes loadStamp find no url file and report failure.
            new File(dir.mRoot + "/url").delete();
        } catch (IOException e) {
            new File(dir.mRoot + "/url").delete();
        } catch (NullPointerException e) {
        } finally {
            CommonUtil.closeSilently(fos);
        }
    }

    private void deleteRecursive(File f) {
        if (!f.exists()) {
            return;
        }
        if (f.isFile()) {
            f.delete();
        } else if (f.isDirectory()) {
            File[] listFiles = f.listFiles();
            if (listFiles == null || listFiles.length == 0) {
                f.delete();
                return;
            }
            for (File fs : listFiles) {
                deleteRecursive(fs);
            }
            // Deleted only after its children, since File.delete fails on a non-empty directory.
            f.delete();
        }
    }

    private void createUrlFolders(StampFolder dir, List<String> urlList) {

        int size = urlList.size();
        for (int i = 0; i < size; i++) {
            String index = String.format("%03d", i);
            File folder = new File(dir.mRoot + "/" + index + "/");
            File file = new File(dir.mRoot + "/" + index + "/url/");
            // The marker is named after the URL's last path segment: .../pack/a12.zip gives
            // <root>/000/url/a12.zip.
            File fileJson = new File(file.getAbsolutePath() + "/" + urlList.get(i).substring(urlList.get(i).lastIndexOf("/") + 1));
            try {
                if (!file.exists()) {
                    file.mkdirs();
                    fileJson.createNewFile();
                } else if (!fileJson.exists()) {
                    Log.d("StampError", "delete change folder:" + index);
                    File[] listFiles = folder.listFiles();
                    for (File cur : listFiles) {
                        deleteRecursive(cur);
                    }
                    file.mkdirs();
                    fileJson.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static StampManager getInstance() {
        return instance;
    }

    public void cancelAll() {
        // Cancelling only sets a flag that doInBackground checks before starting. A task that is
        // already downloading still finishes and calls its callback.
        if (runningTasks != null && runningTasks.size() > 0) {
            for (String key : runningTasks.keySet()) {
                DownloadTask task = runningTasks.get(key);

                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel();
                }
            }
            runningTasks.clear();
            // After this, the next startDownload builds a new map and fresh tasks for the same
            // paths.
            runningTasks = null;
        }
    }

    public void startDownload(StampFolder dir, StampInfo info, StampCallback callback) {

        File file = new File(info.mRoot);
        if (!file.exists()) {
            file.mkdir();
        }

        String path = info.mRoot + "/stamp.png";
        if (runningTasks == null) {
            runningTasks = new HashMap<>();
        }
        DownloadTask downloadTask = runningTasks.get(path);
        // A task is created only when none exists for this path or the last one has finished.
        // While one is pending or running, the call does nothing and the new callback is never
        // called.
        if (downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
            downloadTask = new DownloadTask(dir.getStampUrl(info), path, callback);
            runningTasks.put(path, downloadTask);
            downloadTask.executeOnExecutor(executor);
        }
    }

    private class DownloadTask extends AsyncTask<Object, Object, Boolean> {

        private String savePath;
        private String url;
        /**
         * Read once at the start of doInBackground, so a cancel after that point has no effect.
         */
        private boolean cancelled;
        private StampCallback callback;

        public DownloadTask(String url, String savePath, StampCallback callback) {
            this.savePath = savePath;
            this.url = url;
            this.callback = callback;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        protected Boolean doInBackground(Object[] objects) {
            if (cancelled) {
                return false;
            }

            //使用兜底图片
            String downloadResizeBitmap = BitmapServerUtil.getResizedUrl(url, ScreenSizeUtil.getScreenWidth());
            Logger2.debug("BitmapServerUtil","Stamp downloadResizeBitmap:"+downloadResizeBitmap);
            // If the resized download fails and the original URL is non-empty and different, the
            // original is fetched to the same path. An identical URL is not retried.
            boolean success = downloadFile(downloadResizeBitmap, savePath);
            if (!success) {
                if (!TextUtils.isEmpty(url) && !url.equals(downloadResizeBitmap)) {
                    Logger2.debug("BitmapServerUtil","Stamp downloadResizeBitmap failed downloadOriginThumb:"+url);
                    success = downloadFile(url, savePath);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The callback is used without a null check, so startDownload needs a non-null one.
            callback.onResult(success);
        }
    }

    public void loadStamp(Context context, StampFolder dir, DownloadListener listener) {

        // Wraps the caller's listener so the folder is prepared before success is passed on; the
        // listener may be null.
        DownloadListener temp = new DownloadListener() {
            @Override
            public void onSuccess(List<String> urlList) {
                prepareStamp(dir, urlList);
                // writeUrlFile deletes the url file when writing fails, so a missing file turns
                // the list success into onFailure.
                if (!new File(dir.mRoot + "/url").exists()) {
                    onFailure();
                    return;
                }
                if (listener != null) {
                    listener.onSuccess(urlList);
                }
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        };
        downloader.requestUrls(context, dir.getListUrl(), temp);
    }

    /**
     * Returns false for an empty argument, a non-200 response, or any exception. Both the connect
     * and read timeouts are set, so a stalled server ends the download with false.
     */
    private boolean downloadFile(String url, String localPath) {

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(localPath)) {
            return false;
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // FirebasePerfUrlConnection.instrument wraps the connection so Firebase Performance
            // Monitoring records the request.
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            conn.setConnectTimeout(9 * 1000);
            conn.setReadTimeout(9 * 1000);
            conn.connect();
            int rspCode = conn.getResponseCode();
            // Only status 200 writes the file; any other code returns false without touching
            // localPath.
            if (rspCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                fos = new FileOutputStream(new File(localPath));
                byte[] buffer = new byte[1024 * 4];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                // The finally block still closes both streams and disconnects before true reaches
                // the caller.
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            CommonUtil.closeSilently(fos);
            CommonUtil.closeSilently(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public interface StampCallback {
        void onResult(boolean ok);
    }
}
