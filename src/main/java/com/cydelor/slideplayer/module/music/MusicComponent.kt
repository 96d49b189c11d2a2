/*
 * Wraps one native audio player for previewing a configured music file, a media-store query that
 * builds a filtered local song list, and a clip operation that cuts a time range out of an audio
 * file. Playback calls all go through ensureMediaPlayer, which creates the player lazily, so they
 * silently do nothing when the native player cannot load. The song query runs through a loader:
 * the cursor is filtered on an IO coroutine, and progress and the final list are posted back on
 * the main thread to the load callback. Clipping either copies the whole file or hands the range
 * to the transcoder, and it reports the output path, or null, through the music callback.
 */
package com.cydelor.slideplayer.module.music

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Range
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import pool.BmpPool
import com.cydelor.codecsdk.GxMediaTranscoder
import com.cydelor.codecsdk.util.GxMediaUtil
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.music.IAudioPlayer
import com.calnonex.component.base.component.music.IMusicCallback
import com.calnonex.component.base.component.music.IMusicComponent
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.music.IMusicLoadCallback
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import storage.StorageUtil
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * 音乐库组件
 *
 */
class MusicComponent : IMusicComponent {

    companion object {
        /**
         * Projection for the media-store query; the loader reads it by position: 0 name, 1 file
         * path, 2 size, 3 duration, 4 MIME type, 5 date added, which is also the sort column.
         */
        private val audioColumns = arrayOf(
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_ADDED
        )
    }

    private var musicCallback: IMusicCallback? = null
    private var mediaPlayer: IjkMediaPlayer? = null
    private var loadCallback: IMusicLoadCallback? = null
    /**
     * Holds the transcode in flight so release() can stop it; each listener clears it only if it
     * still points at its own instance.
     */
    private var transcoder: GxMediaTranscoder? = null
    private var musicConfig: IMusicConfig? = null
    /**
     * Extension for both the clip output file and the local copy that clipMusic makes of a source
     * path without a slash.
     */
    private var clipSuffix: String = ".mp4"

    init {
        // If the native library fails to load here, the player stays null and every playback
        // method becomes a no-op.
        ensureMediaPlayer()
    }

    /**
     * 音频裁切转码
     */
    private fun transcodeClip(
        context: Context,
        srcPath: String,
        dstPath: String,
        start: Long,
        end: Long,
        callback: ((Boolean) -> Unit)?
    ) {
        val config = GxMediaTranscoder.Config()
        config.useSrcTrack = true
        // If start is after end, nothing is transcoded and callback reports failure.
        if (start > end) {
            callback?.invoke(false)
            return
        }
        config.clip = arrayOf(Range(start, end))
        config.srcPath = srcPath
        config.dstPath = dstPath
        transcoder = GxMediaTranscoder(context, config)
        transcoder?.setTranscodeListener(object : GxMediaTranscoder.TranscodeListener {
            override fun onStart(transcoder: GxMediaTranscoder) {}

            override fun onProgress(transcoder: GxMediaTranscoder, progress: Float) {
                // Truncates progress to three decimals: 0.123456 becomes 123, then 0.123.
                val resultProgress = (progress * 1000).toInt() / 1000.0f
                Logger2.debug("MusicComponent", "转码进度: $resultProgress")
            }

            override fun onFinish(transcoder: GxMediaTranscoder) {
                transcoder.release()
                // A newer clip may already have replaced the field, so it is cleared only when it
                // still holds this transcoder.
                if (this@MusicComponent.transcoder === transcoder) {
                    this@MusicComponent.transcoder = null
                }
                Logger2.debug("MusicComponent", "转码完成")
                callback?.invoke(true)
            }

            override fun onCancel(transcoder: GxMediaTranscoder) {
                transcoder.release()
                if (this@MusicComponent.transcoder === transcoder) {
                    this@MusicComponent.transcoder = null
                }
                callback?.invoke(false)
            }

            override fun onError(transcoder: GxMediaTranscoder, error: Int, message: String) {
                Logger2.debug("MusicComponent", "\n裁切转码失败了")
                transcoder.release()
                if (this@MusicComponent.transcoder === transcoder) {
                    this@MusicComponent.transcoder = null
                }
                callback?.invoke(false)
            }

        })
        transcoder?.start()
    }

    private fun ensureMediaPlayer(): IjkMediaPlayer? {
        try {
            if (mediaPlayer == null) {
                // Also rebuilds the player on the next call after release() has set the field to
                // null.
                mediaPlayer = IjkMediaPlayer()
            }
        } catch (e: UnsatisfiedLinkError) {
            // native player library unavailable, player stays null
        }
        return mediaPlayer
    }

    private fun loadLocalMusic(activity: FragmentActivity) {
        val loaderManager: LoaderManager = getLoaderManager(activity)
        val loaderCallback = object :
            LoaderManager.LoaderCallbacks<Cursor> {
            override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
                // Sorted by date added, newest first, so the result list keeps that order.
                return CursorLoader(
                    activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioColumns,
                    null, null, audioColumns[5] + " DESC"
                )
            }

            override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
                // The cursor is walked on an IO coroutine so the per-row File.exists checks stay
                // off the main thread.
                GlobalScope.launch(Dispatchers.IO) {
                    val musicPathList = ArrayList<AudioInfo>()
                    // Counts every row, skipped or kept, so progress is measured against the full
                    // cursor count.
                    var index = 0f
                    if (cursor != null && cursor.count > 0 && !cursor.isClosed) {
                        while (cursor.moveToNext()) {
                            val tempSize = cursor.getLong(cursor.getColumnIndexOrThrow(audioColumns[2]))
                            //过滤掉大小等于0的音频
                            if (tempSize == 0L) {
                                index++
                                continue
                            }
                            //过滤掉播放时间小于5秒的音频
                            val tempDuration = cursor.getLong(cursor.getColumnIndexOrThrow(audioColumns[3]))
                            if (tempDuration < 5000) {
                                index++
                                continue
                            }
                            //获取音频名称
                            val name = cursor.getString(cursor.getColumnIndexOrThrow(audioColumns[0]))
                            //音频路径
                            val audioPath = cursor.getString(cursor.getColumnIndexOrThrow(audioColumns[1]))
                            //音频类型
                            val mime = cursor.getString(cursor.getColumnIndexOrThrow(audioColumns[4]))
                            //添加时间
                            val updateTime = cursor.getLong(cursor.getColumnIndexOrThrow(audioColumns[5]))
                            //过滤掉数据信息有缺失的音频
                            if (name.isNullOrEmpty() || audioPath.isNullOrEmpty() || mime.isNullOrEmpty()) {
                                index++
                                continue
                            }
                            //只保留mp3文件
                            if (!name.endsWith("mp3")) {
                                index++
                                continue
                            }
                            //过滤掉源不存在的音频
                            if (!File(audioPath).exists()) {
                                index++
                                continue
                            }
                            val audioInfo = AudioInfo(
                                name,
                                audioPath,
                                tempSize,
                                tempDuration,
                                updateTime,
                                mime
                            )
                            musicPathList.add(audioInfo)
                            withContext(Dispatchers.Main) {
                                // Reported before the increment, so it is the share of rows
                                // already passed: the 4th row of 10 gives index 3 and reports 0.3.
                                loadCallback?.onLoadProgressChange(
                                    index / cursor.count
                                )
                            }
                            index++
                        }
                    }
                    withContext(Dispatchers.Main) {
                        loadCallback?.onLoadProgressChange(1f)
                        loadCallback?.onLoadFinish(musicPathList)
                        // Destroying loader 0 means the next queryMusicList call creates a fresh
                        // query instead of reusing this finished one.
                        loaderManager.destroyLoader(0)
                    }

                }
            }

            override fun onLoaderReset(loader: Loader<Cursor>) {
            }
        }
        loaderManager.initLoader(0, null, loaderCallback)
    }

    private fun getLoaderManager(activity: FragmentActivity): LoaderManager {
        // Both branches give a loader manager tied to the activity; only the way it is obtained
        // differs.
        return if (activity is AppCompatActivity) {
            LoaderManager.getInstance(activity)
        } else {
            activity.supportLoaderManager
        }
    }

    override fun newMusicConfig(): IMusicConfig {
        return MusicConfig()
    }

    override fun startPlay(context: Context) {
        try {
            // Without a config or a file path, the call returns and playback does not start.
            val config = musicConfig ?: return
            val path = config.filePath ?: return
            ensureMediaPlayer()?.let {
                if (it.isPlaying) {
                    it.pause()
                }
                //重置播放器
                it.stop()
                it.reset()
                it.setDataSource(StorageUtil.getDataSource(context, path))
                // Playback starts only once async preparation completes, so startPlay returns
                // before any sound is heard.
                it.setOnPreparedListener { _ -> it.start() }
                it.prepareAsync()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    override fun pausePlay() {
        ensureMediaPlayer()?.let {
            if (it.isPlaying) {
                it.pause()
            }
        }
    }

    override fun release() {
        ensureMediaPlayer()?.let {
            it.stop()
            it.release()
            // Nulling the field lets ensureMediaPlayer build a new player for later calls.
            mediaPlayer = null
        }
        transcoder?.release()
        transcoder = null
    }

    override fun getAudioPlayer(): IAudioPlayer {
        // Returns the shared AudioPlayer singleton, which is separate from this component's own
        // player.
        return AudioPlayer.getInstance()
    }

    override fun clipMusic(context: Context, srcPath: String?, start: Long, end: Long) {
        // A missing path, or one with no dot in it, is reported as a failed clip with a null
        // result.
        if (TextUtils.isEmpty(srcPath) || srcPath!!.indexOf(".") < 0) {
            musicCallback?.onClipFinish(null)
            return
        }
        val dstPath =
            StorageUtil.createFilePath(context, clipSuffix, System.currentTimeMillis())
        var audioPath: String = srcPath
        // A path with no slash is copied through StorageUtil into a local file first; that copy is
        // deleted on every outcome below.
        val isCache = !srcPath.contains("/");
        //缓存一份在本地
        if (isCache) {
            val path = StorageUtil.createFilePath(
                context,
                clipSuffix,
                System.currentTimeMillis() + 10
            )
            audioPath = path
            StorageUtil.copyToFile(context, srcPath, path)
        }
        val newMediaInfo = GxMediaUtil.getMediaTrack(audioPath) ?: run {
            if (isCache) {
                FileUtils.deleteFile(audioPath)
            }
            musicCallback?.onClipFinish(null)
            return
        }
        // Duration is truncated to a multiple of 1000: 183456 becomes 183000.
        var clipEnd = newMediaInfo.duration / 1000 * 1000
        // An end at or past the truncated duration means "to the end". Only with start 0 is the
        // file copied as is. With start 30000 and duration 183456, it instead transcodes 30000 to
        // 183000.
        if (end >= clipEnd) {
            if (start == 0L) {
                try {
                    FileUtils.copyFile(audioPath, dstPath)
                } catch (e: Exception) {
                    e.printStackTrace()
                    FileUtils.deleteFile(dstPath)
                    musicCallback?.onClipFinish(null)
                    return
                } finally {
                    if (isCache) {
                        FileUtils.deleteFile(audioPath)
                    }
                }

                musicCallback?.onClipFinish(dstPath)
                // The whole file was copied: no transcode may rewrite it after the result is out.
                return
            }
        } else {
            clipEnd = end
        }
        // The callback runs when the transcoder finishes, cancels or fails, so clipMusic returns
        // before the result is known.
        transcodeClip(context, audioPath, dstPath, start, clipEnd) {
            if (isCache) {
                FileUtils.deleteFile(audioPath)
            }
            if (it) {
                musicCallback?.onClipFinish(dstPath)
            } else {
                // A partial output file is removed so a failed clip leaves no file at dstPath.
                FileUtils.deleteFile(dstPath)
                musicCallback?.onClipFinish(null)
            }
        }
    }

    override fun getMediaDuration(musicPath: String?): Long {
        // Returns 0 when the path is null or no media track can be read from it.
        val track = if (musicPath == null) null else GxMediaUtil.getMediaTrack(musicPath)
        return if (track == null) {
            0
        } else {
            track.duration
        }
    }

    override fun setBmpPool(pool: BmpPool?) {
        // Delegates to the interface's default implementation.
        super.setBmpPool(pool)
    }

    override fun getBmpPool(): BmpPool {
        return super.getBmpPool()
    }

    override fun resumePlay() {
        // Starts the player without checking its state or whether a source was ever prepared.
        ensureMediaPlayer()?.start()
    }

    override fun queryMusicList(activity: FragmentActivity) {
        loadLocalMusic(activity)
    }

    override fun setLoop(loop: Boolean) {
        ensureMediaPlayer()?.isLooping = loop
    }

    override fun seekTo(position: Long) {
        ensureMediaPlayer()?.seekTo(position)
    }

    override fun setMute(mute: Boolean) {
        // Mute sets both channels to 0 and unmute sets both back to full volume 1.
        val volume = if (mute) 0f else 1f
        ensureMediaPlayer()?.setVolume(volume, volume)
    }

    override fun setClipSuffix(suffix: String) {
        // Applies only to clips started after this call.
        this.clipSuffix = suffix
    }

    override fun setMusicLoadCallback(callback: IMusicLoadCallback?) {
        loadCallback = callback
    }

    override fun setMusicCallback(callback: IMusicCallback?) {
        musicCallback = callback
    }


    override fun setMusicConfig(config: IMusicConfig) {
        // The config is stored by reference and read on each startPlay, so later changes to it
        // affect the next playback.
        musicConfig = config
    }

    override fun exportConfig(): IMusicConfig? {
        // Returns the same instance given to setMusicConfig, or null if none was set.
        return musicConfig
    }

}
