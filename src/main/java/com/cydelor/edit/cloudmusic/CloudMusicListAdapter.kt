/*
 * Shows the cloud music catalogue as rows, each with a name, a play-state icon, a download or use
 * control and a favourite star, and forwards taps to a MusicActionListener. Each bind stores its
 * holder in mHolderMap under the bound position. This lets showProgress, showProgressUpdate and
 * showDownloadIcon change a visible row directly while a download runs, as long as that holder
 * still carries the same music id. Which row looks selected, and whether it shows the animated
 * playing icon, comes from MusicPlayState, which the click handlers update before calling the
 * listener. The download placeholder bitmap lives in the companion object, so every adapter and
 * holder shares it until release recycles it.
 */
package com.cydelor.edit.cloudmusic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cydelor.base.bean.MusicCateBean
import com.cydelor.base.view.RoundRectProgressBar
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.edit.ColorRes
import com.cydelor.edit.DrawableRes
import edit.binding.RoundProgressItemBinding
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class CloudMusicListAdapter(private val context: Context) :
    RecyclerView.Adapter<CloudMusicListAdapter.MusicViewHolder>() {
    /**
     * Backing list, replaced as a whole by updateData; favourite taps change its beans in place.
     */
    private val mMusicList: MutableList<MusicCateBean> = mutableListOf()
    /**
     * Grows the star from 0 to 1.3 times its size over 300 ms, around an absolute pivot 10 dp
     * right of and below its top-left corner; because fillAfter is false, the view returns to
     * normal size afterwards. One instance serves every row.
     */
    private val scaleAnimation = ScaleAnimation(
        0f,
        1.3f,
        0f,
        1.3f,
        DensityUtils.dpToPx(
            context,
            10f
        ).toFloat(),
        DensityUtils.dpToPx(context, 10f).toFloat()
    ).apply {
        duration = 300
        fillAfter = false
    }

    private var mListener: MusicActionListener? = null
    /**
     * Maps position to holder. A recycled holder can also remain under older positions, which is
     * why each update method compares musicId before touching any views.
     */
    private val mHolderMap: MutableMap<Int, MusicViewHolder> =
        ConcurrentHashMap<Int, MusicViewHolder>()
    private var mSelectedPosition = -1

    init {
        // Decoded for each new adapter into the shared companion field, replacing any earlier
        // bitmap; holders created afterwards hand it to their progress bar.
        mPlaceholderBitmap = BitmapFactory.decodeResource(context.resources, DrawableRes.downloadingIndicator)
    }

    override fun getItemCount(): Int {
        return mMusicList.size
    }

    /**
     * Positions that were never bound are ignored. The final notifyDataSetChanged rebinds every
     * row, which resets the icons from whether each file exists.
     */
    fun showDownloadIcon(musicId: String?, position: Int) {
        if (!mHolderMap.containsKey(position)) {
            return
        }
        val holder = mHolderMap[position]
        if (holder != null && musicId != null) {
            if (musicId == holder.musicId) {
                holder.downloadIcon.visibility = View.VISIBLE
                holder.progressBar.visibility = View.GONE
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Ignores both arguments and rebinds every row.
     */
    fun refreshItem(musicId: String?, position: Int) {
        notifyDataSetChanged()
    }

    /**
     * Does not rebind, and every bind hides the bar, so after any notifyDataSetChanged the bar
     * stays hidden until progress is reported again.
     */
    fun showProgress(musicId: String?, position: Int) {
        if (!mHolderMap.containsKey(position)) {
            return
        }
        val holder = mHolderMap[position]
        if (holder != null && musicId != null) {
            if (musicId == holder.musicId) {
                holder.downloadIcon.visibility = View.GONE
                holder.progressBar.visibility = View.VISIBLE
            }
        }
    }

    override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
        holder.bindTemplate(context, mMusicList[position])
        holder.musicId = mMusicList[position].id
        // Overwrites the previous holder at this position, so the map always points to the row's
        // latest binding.
        mHolderMap[position] = holder
        val id = mMusicList[position].id
        // Only the id held by MusicPlayState is highlighted; for that row, the playing state
        // chooses between the animated Glide drawable and the static icon.
        val isSelected = id == MusicPlayState.getSelectedMusic()
        if (isSelected) {
            holder.itemView.isSelected = true
            holder.nameText.setTextColor(context.resources.getColor(ColorRes.musicNameSelected))
            if (MusicPlayState.isPlaying()) {
                Glide.with(context).asDrawable().load(DrawableRes.musicPlaying).into(holder.iconView)
            } else {
                holder.iconView.setImageResource(DrawableRes.musicIcon)
            }
        } else {
            holder.itemView.isSelected = false
            holder.nameText.setTextColor(context.resources.getColor(ColorRes.musicNameNormal))
            holder.iconView.setImageResource(DrawableRes.musicIcon)
        }
        // Whether the file at rootPath exists decides the row's mode: present shows the use label,
        // absent shows the download icon.
        val model: File = File(mMusicList[position].rootPath)
        if (model.exists()) {
            holder.useIcon.visibility = View.VISIBLE
            if (mMusicList.get(position).tipType == 1) {
                holder.lockView.setVisibility(View.GONE)
            } else {
                holder.lockView.setVisibility(View.GONE)
            }
            holder.downloadIcon.visibility = View.GONE
        } else {
            holder.downloadIcon.visibility = View.VISIBLE
            holder.useIcon.visibility = View.GONE
            holder.lockView.visibility = View.GONE
        }
        // The progress bar is hidden on every bind; only showProgress and showProgressUpdate
        // reveal it.
        holder.progressBar.visibility = View.GONE
        // The listeners capture position at bind time. A tap on a downloaded track calls onUse.
        // Otherwise the track is marked selected, any playback is stopped and onDownload is
        // called. The full rebind at the end moves the highlight.
        holder.useLayout.setOnClickListener {
            val listener = mListener ?: return@setOnClickListener
            holder.itemView.isSelected = true
            val path = mMusicList.get(position).rootPath
            if (File(path).exists()) {
                listener.onUse(mMusicList[position])
            } else {
                mSelectedPosition = position
                MusicPlayState.setSelectedMusic(mMusicList[position].id)
                if (MusicPlayState.isPlaying()) {
                    listener.onStop()
                }
                listener.onDownload(position, mMusicList[position])
            }
            notifyDataSetChanged()
        }
        // A row tap on a downloaded track toggles between stop and play. A row tap on a track that
        // is not yet downloaded selects it, stops playback and requests the download. Both paths
        // then rebind every row.
        holder.itemView.setOnClickListener {
            val listener = mListener ?: return@setOnClickListener
            val path = mMusicList[position].rootPath
            val file = File(path)
            Logger2.debug(
                TAG,
                "Music exists? ${file.exists()}  .. ${file.absolutePath}"
            )
            if (file.exists()) {
                // Stops only when the tapped row is the selected id while playing; any other tap
                // on a downloaded row plays it.
                if (MusicPlayState.isPlaying()
                    && MusicPlayState.isSelected(mMusicList[position].id)
                ) { //点击列表暂停？
                    listener.onStop()
                } else { //点击列表播放
                    mSelectedPosition = position
                    MusicPlayState.setSelectedMusic(mMusicList[position].id)
                    listener.onPlay(mMusicList[position])
                }
            } else {
                mSelectedPosition = position
                MusicPlayState.setSelectedMusic(mMusicList[position].id)
                if (MusicPlayState.isPlaying()) {
                    listener.onStop()
                }
                listener.onDownload(position, mMusicList[position]) //点击列表下载
            }
            notifyDataSetChanged()
        }
        // Flips isFavorite on the bean itself and reports the change. Only adding plays the grow
        // animation, and the star's visibility is then updated to match.
        val star = View.OnClickListener {
            val listener = mListener
            if (listener != null) {
                val isFav = mMusicList[position].isFavorite
                if (isFav) {
                    mMusicList[position].isFavorite = false
                    listener.onRemoveFavorite(mMusicList[position])
                } else {
                    mMusicList[position].isFavorite = true
                    listener.onAddFavorite(mMusicList[position])
                    holder.favoriteIcon.startAnimation(scaleAnimation)
                }
                if (position < mMusicList.size) {
                    holder.favoriteIcon.visibility =
                        (if (!mMusicList[position].isFavorite) View.GONE else View.VISIBLE)
                }
            }
        }
        // The star is hidden for non-favourites, so favoriteBg carries the same listener and stays
        // tappable while the star is gone.
        if (position < mMusicList.size) {
            holder.favoriteIcon.visibility =
                (if (!mMusicList[position].isFavorite) View.GONE else View.VISIBLE)
        }
        holder.favoriteIcon.setOnClickListener(star)
        holder.favoriteBg.setOnClickListener(star)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
        val view = RoundProgressItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return MusicViewHolder.create(view)
    }

    /**
     * Because the bitmap is shared, recycling it here also affects any other adapter instance; the
     * isRecycled check stops a second release from recycling it twice.
     */
    fun release() {
        mHolderMap.clear()
        if (mPlaceholderBitmap != null && !mPlaceholderBitmap!!.isRecycled) {
            mPlaceholderBitmap?.recycle()
        }
        mPlaceholderBitmap = null
    }

    fun setMusicActionListener(listener: MusicActionListener?) {
        mListener = listener
    }

    /**
     * Hides both the download and use controls, then passes progress to the bar unchanged.
     */
    fun showProgressUpdate(musicId: String?, position: Int, progress: Int) {
        if (!mHolderMap.containsKey(position)) {
            return
        }
        val holder = mHolderMap[position]
        if (holder != null && musicId != null) {
            if (musicId == holder.musicId) {
                holder.downloadIcon.visibility = View.GONE
                holder.useIcon.visibility = View.GONE
                holder.progressBar.visibility = View.VISIBLE
                holder.progressBar.setProgress(progress)
            }
        }
    }

    /**
     * A null list is ignored and keeps the current rows; otherwise the contents are replaced and
     * every row is rebound.
     */
    fun updateData(list: List<MusicCateBean>?) {
        if (list != null) {
            mMusicList.clear()
            mMusicList.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * Callbacks fired from row, use-area and star taps, always after MusicPlayState has been
     * updated for the tapped track.
     */
    interface MusicActionListener {
        fun onDownload(position: Int, item: MusicCateBean)
        fun onAddFavorite(item: MusicCateBean?)
        fun onRemoveFavorite(item: MusicCateBean?)
        fun onPlay(item: MusicCateBean?)
        fun onStop()
        fun onUse(item: MusicCateBean)
    }

    /**
     * Created only through Factory.create from an inflated RoundProgressItemBinding; it exposes
     * the views that the adapter rewrites on each bind.
     */
    class MusicViewHolder private constructor(itemView: RoundProgressItemBinding) :
        RecyclerView.ViewHolder(itemView.getRoot()) {
        companion object Factory {
            fun create(itemView: RoundProgressItemBinding): MusicViewHolder {
                return MusicViewHolder(itemView)
            }
        }

        /**
         * Set on every bind; the show methods compare it to reject holders that have been recycled
         * to another track.
         */
        var musicId: String? = null
        val iconView: ImageView = itemView.icon
        private val timeText: TextView = itemView.tvTitle
        val nameText: TextView = itemView.title
        val progressBar: RoundRectProgressBar = itemView.tagHeatView
        val downloadIcon: ImageView = itemView.popularity
        val useIcon: TextView = itemView.tvFire
        val useLayout: RelativeLayout = itemView.rlProgress
        val favoriteIcon: ImageView = itemView.redFire
        val favoriteBg: ImageView = itemView.vip
        val lockView: ImageView = itemView.tvCopy

        init {
            // Receives whatever the shared field holds when the holder is created, which is null
            // after release has run.
            progressBar.setDownloadingBitmap(mPlaceholderBitmap)
        }

        fun bindTemplate(context: Context, template: MusicCateBean) {
            // Only the name is set here; the adapter fills in icons, visibility and listeners.
            nameText.text = template.description
        }
    }

    companion object {
        private const val TAG = "CloudMusicListAdapter"

        private var mPlaceholderBitmap: Bitmap? = null
    }
}
