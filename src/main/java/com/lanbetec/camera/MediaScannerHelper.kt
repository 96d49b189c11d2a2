package com.lanbetec.camera

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import com.cydelor.common.utils.Logger2
import com.cydelor.common.util.ThreadUtils

/**
 * use to receive the scan result of scan file action
 * important: Only one receiver can be active at the same time. It will be override if call [scanFile] frequently.
 */
object MediaScannerHelper : MediaScannerConnection.MediaScannerConnectionClient {


    private var scannerConnection: MediaScannerConnection? = null

    private var pendingFilePath: String? = null

    private var pendingMimeType: String? = null

    private var onScanCompleted: ((String?, Uri?) -> Unit)? = null

    private fun scanPendingFile() {
        // Runs only when a path is pending and the connection is live. It is called from both
        // scanFile and onMediaScannerConnected, so whichever of the two happens second issues the
        // scan.
        if (!pendingFilePath.isNullOrEmpty() && scannerConnection?.isConnected == true) {
            Logger2.debug("MediaScannerImpl", "onMediaScannerConnected scanFile : $pendingFilePath")
            scannerConnection?.scanFile(pendingFilePath, pendingMimeType)
        }
    }

    fun clearPending() {
        pendingFilePath = null
        pendingMimeType = null
        onScanCompleted = null
    }

    //Create and connect scannerConnection only once
    private fun connectScanner(context: Context) {
        if (scannerConnection == null) {
            // The application context keeps this singleton connection from holding on to an
            // Activity. The connection is created once and reused by later scans.
            scannerConnection = MediaScannerConnection(context.applicationContext, this)
            scannerConnection?.connect()
        }
    }

    fun scanFile(context: Context, filePath: String, mimeType: String?, onScanCompleted: (path: String?, uri: Uri?) -> Unit) {
        // This replaces the previous callback. A result still arriving for an earlier file is
        // handed to the newest callback.
        clearPending()
        pendingFilePath = filePath
        pendingMimeType = mimeType
        this.onScanCompleted = onScanCompleted
        connectScanner(context.applicationContext)
        Logger2.debug("MediaScannerImpl", "onMediaScannerConnected mediaScannerConnection.isConnected : ${scannerConnection?.isConnected}")
        //If mediaScannerConnection.isConnected == true ,execute scanFile immediately
        //Or retry scanFile when onMediaScannerConnected
        scanPendingFile()
    }

    override fun onMediaScannerConnected() {
        Logger2.debug("MediaScannerImpl", "onMediaScannerConnected:mainThread:${ThreadUtils.isMainThread()}")
        scanPendingFile()
    }

    override fun onScanCompleted(path: String?, uri: Uri?) {
        val mainThread = ThreadUtils.isMainThread()
        Logger2.debug("MediaScannerImpl", "onScanCompleted:$path, uri:$uri, mainThread:$mainThread")
        // The callback is not cleared after it runs. Only the next scanFile or clearPending
        // replaces it.
        onScanCompleted?.invoke(path, uri)
    }
}
