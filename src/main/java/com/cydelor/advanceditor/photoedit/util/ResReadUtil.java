/*
 * Opens a resource from an absolute file path or from the app's assets and, while the decode flag
 * is set, returns it as an in-memory stream with every byte bitwise-inverted. open delegates to
 * openFileInputStream, which picks the source, runs crypt over the whole input into a byte buffer
 * and closes the source. Because inverting bits twice restores them, the same routine both encodes
 * and decodes.
 */
package com.cydelor.advanceditor.photoedit.util;

import android.content.Context;

import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.mediabridgelib.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 读取assets文件夹或文件路径下的资源，可设置是否加密，默认为加密
 */
public class ResReadUtil {
    private static final String TAG = "ResReadUtil";
    private Context mContext;

    /**
     * Starts true and no code in this class changes it, so every stream returned by open is
     * decoded.
     */
    private boolean isJiami = true;

    /**
     * 解密方式， 加密方式亦如此
     */
    private static void crypt(InputStream input, OutputStream output) throws IOException {
        // Reads in chunks of up to 1024 bytes and inverts and writes only the c bytes actually
        // read, so a short final read leaves no stale bytes in the output; for example 0x0F
        // becomes 0xF0.
        byte bt[] = new byte[1024];
        int c;
        while ((c = input.read(bt)) != -1) {
            for (int i = 0; i < c; i++) {
                bt[i] = (byte) ~bt[i];
            }
            output.write(bt, 0, c);
        }
    }

    private void decrypt(InputStream input, OutputStream output) throws IOException {
        crypt(input, output);
    }

    public ResReadUtil(Context context) {
        mContext = context;
    }

    public InputStream open(String path) {
        return openFileInputStream(path);
    }

    protected InputStream openFileInputStream(String path) {
        InputStream is = null;
        // A leading slash marks a file system path; any other path is looked up in the assets
        // folder.
        if (path.startsWith("/")) {
            try {
                is = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                LogUtil.log(TAG, "Warning: /data/data Can not find file: " + path);
            }
        } else {
            try {
                is = mContext.getAssets().open(path);
            } catch (IOException e) {
                LogUtil.log(TAG, "Warning: Assets Can not find file: " + path);
            }
        }
        // 用内存字节流进行解密
        if (isJiami) {
            // A file that could not be opened yields null rather than an empty stream.
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                decrypt(is, baos);
            } catch (IOException e) {
                e.printStackTrace();
            }
            CommonUtil.closeSilently(baos);
            CommonUtil.closeSilently(is);
            return new ByteArrayInputStream(baos.toByteArray());
        } else {
            return is;
        }
    }

}
