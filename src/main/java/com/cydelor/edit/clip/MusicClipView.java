/*
 * Presents a music trimming panel: a horizontally scrolled waveform strip, whose scroll offset
 * WaveLayoutManager converts to the clip start time, plus play, clip and confirm buttons that
 * report to a MusicClipListener. setDuration must precede setClipDurationTime, and any
 * setPerItemOccupiedTime call must precede both, since each uses values the earlier ones store.
 * Playback is a cursor animation across the window. Starting goes through play, while pausing,
 * dragging and reaching the end go through refreshClipState, all sharing mSeekTime, mPlaying and
 * mHasStopped. Clip requests go to the music component, whose callback returns a path that
 * dispatchMusicItem wraps for the listener.
 */
package com.cydelor.edit.clip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.common.utils.ClickGuard;
import com.cydelor.common.utils.DensityUtils;
import com.cydelor.common.utils.Logger2;
import com.cydelor.common.utils.ScreenUtils;
import com.cydelor.edit.ColorRes;
import com.cydelor.edit.DimenRes;
import com.cydelor.edit.DrawableRes;
import com.cydelor.edit.EditResourceIds;
import com.cydelor.edit.LayoutRes;
import com.cydelor.edit.StringRes2;
import com.cydelor.edit.music.bean.BeatMusicItem;
import com.calnonex.component.base.ComponentFactory;
import com.calnonex.component.base.component.music.IMusicComponent;

import listener.MusicClipListener;

import tracker.EventTracker;

import audio.select.AudioViewHolder;
import audio.select.BaseListAdapter;

import java.io.File;
import java.util.ArrayList;

public class MusicClipView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "MusicClipView";

    private final Context context;

    private WaveRecyclerView mWaveRecyclerView;
    private WaveItemAdapter mWaveItemAdapter;
    private WaveLayoutManager mLayoutManager;
    /**
     * Taken from ComponentFactory in init and may be null; its callback sends clipped file paths
     * to onMusicClipped.
     */
    private IMusicComponent musicComponent;

    private TextView mTimeLabel;
    private View mConfirmBtn, mClipViewAction;
    private View mCropPlayBtn;
    private ImageView mCursor;

    /**
     * Number of waveform items, one per mPerItemOccupiedTime slice, rounded up so a partial tail
     * still gets an item.
     */
    private int mItemsCount = 0;

    private long mMusicTimelength = 0L;
    private long mClipTimelength = 0L;

    private int mClipCount = 0;

    /**
     * Milliseconds of music per waveform item; every item count and pixel conversion divides by
     * it.
     */
    private long mPerItemOccupiedTime = 3000;

    private long mCachedTime = 0L;

    private ImageView mImgPlay = null;

    private ObjectAnimator mAnimatorCursor;

    private boolean mIsCursorAnimating = false;

    private boolean mPlaying = false;
    /**
     * Set on the first moved frame of a user drag so playback is stopped once per drag;
     * togglePlayback clears it.
     */
    private boolean mIsManualDraging = false;

    private MusicClipListener mClipListener;

    private BeatMusicItem mMusicInfo = null;
    private int mCurrentPosition;
    /**
     * Whether playback was running when a drag began, so the idle scroll state can resume it.
     */
    private boolean mNeedPlay = false;
    /**
     * Action queued by scrollToTime, run and cleared when the smooth scroll goes idle.
     */
    private Runnable mDelayAction;
    /**
     * Animator play time to resume from. refreshClipState acts only when this is at most
     * mClipTimelength: equal means the window end was reached, and Long.MIN_VALUE forces a plain
     * stop.
     */
    private long mSeekTime;
    // 最后一个 item 不足一个完整时长时补齐的时间
    private long mPaddingTime;
    /**
     * Width in pixels of the part of the last item that lies past the music end; WaveItemAdapter
     * gives its padding view this width.
     */
    private int mPaddingDiff = 0;

    public MusicClipView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicClipView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Rebuilds the cursor animator whenever the window changes: the cursor moves five item widths,
     * negated for right-to-left layouts, over mClipTimelength ms. The distance does not scale with
     * the clip length.
     */
    private void initAnimator() {
        float length = getResources().getDimension(DimenRes.waveItemWidth) * 5.0F;
        length = ScreenUtils.isRtl(getContext()) ? -length : length;
        mAnimatorCursor = ObjectAnimator.ofFloat(mCursor, "translationX", length);
        mAnimatorCursor.setDuration(mClipTimelength);
        mAnimatorCursor.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a natural finish reaches this branch; see the mHasStopped step in
                // refreshClipState.
                if (!mHasStopped) {
                    mIsCursorAnimating = false;
                    // 游标走到截取末尾,按播放结束处理
                    mSeekTime = mClipTimelength;
                    refreshClipState();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                mCursor.setVisibility(VISIBLE);
                mIsCursorAnimating = true;
            }
        });
    }

    /**
     * Long.MIN_VALUE passes the check in refreshClipState without matching its end branch, so the
     * label and button are reset and the cursor halted, but no selection is reported; mPlaying is
     * cleared afterwards.
     */
    private void resetPendingSeek() {
        mSeekTime = Long.MIN_VALUE;
        refreshClipState();
        mPlaying = false;
    }

    private void refreshClipState() {
        if (mSeekTime <= mClipTimelength) {
            // 播放到截取末尾时复位游标和播放状态
            if (mSeekTime == mClipTimelength) {
                long timelineTime = mLayoutManager.getCurrentTime();

                if (mClipListener != null) {
                    mClipListener.onSelectionChanged(timelineTime);
                }
                mCursor.setVisibility(GONE);
                mIsCursorAnimating = false;
                // Rewinds so the next play starts the cursor at the window start.
                mSeekTime = 0L;
                mPlaying = false;
            }
            // Must come before cancel(), because cancel also fires onAnimationEnd and that call
            // has to be ignored.
            mHasStopped = true;
            mTimeLabel.setBackgroundResource(DrawableRes.bgTimeLabelInactive);
            mTimeLabel.setTextColor(ContextCompat.getColor(getContext(), ColorRes.timeLabelInactive));
            mImgPlay.setImageResource(DrawableRes.icPlay);
            if (mAnimatorCursor != null) {
                mAnimatorCursor.cancel();
            }
            if (mClipListener != null) {
                mClipListener.onStopped();
            }
        }
    }

    /**
     * End of the clip range in ms: the window end when the clip is shorter than the music,
     * otherwise the music end. Example: music 60000, clip 15000 and start 9000 give 24000.
     */
    private long getEndTime() {
        long end = mMusicTimelength;
        if (mClipTimelength < mMusicTimelength) {
            long start = getStartTime();
            end = start + mClipTimelength;
        }
        return end;
    }

    private long getStartTime() {
        return mLayoutManager.getCurrentTime();
    }

    /**
     * Pausing stores the animator's elapsed time in mSeekTime, so refreshClipState stops without
     * hiding the cursor unless the end was hit; resuming goes through play. mPlaying is flipped
     * after the branch, and the drag flag is cleared so the next drag can stop playback again.
     */
    public void togglePlayback() {
        if (mPlaying) {
            mSeekTime = mAnimatorCursor.getCurrentPlayTime();
            refreshClipState();
        } else {
            play();
        }
        mIsManualDraging = false;
        mPlaying = !mPlaying;
    }

    public void clickPlay() {
        mCropPlayBtn.performClick();
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void onDestroy() {
        Logger2.debug(TAG, "Destroy");
        if (null != musicComponent) {
            musicComponent.setMusicCallback(null);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        mCachedTime = mPreviousSecond;
    }

    /**
     * Rewinds to time 0 by setting the layout manager's offset directly; requestLayout makes it
     * place the items for that offset.
     */
    public void resetPosition() {
        mPreviousSecond = 0L;
        mCachedTime = 0L;
        mLayoutManager.setHorizontalOffset(0);
        mWaveRecyclerView.requestLayout();
    }

    /**
     * Clears mHasStopped first so the animator's end callback counts as a natural finish, then
     * seeks to mSeekTime before start so a paused cursor continues from where it stopped. mPlaying
     * is left to the caller.
     */
    public void play() {
        mHasStopped = false;
        mImgPlay.setImageResource(DrawableRes.icPause);
        mTimeLabel.setBackgroundResource(DrawableRes.bgTimeLabelActive);
        mTimeLabel.setTextColor(ContextCompat.getColor(getContext(), ColorRes.timeLabelActive));
        if (mAnimatorCursor != null) {
            mAnimatorCursor.setCurrentPlayTime(mSeekTime);
            mAnimatorCursor.start();
        }
        if (mClipListener != null) {
            mClipListener.onPlay();
        }
    }

    /**
     * Formats ms as zero-padded minutes:seconds and drops the fraction of a second. Examples: 5000
     * gives 00:05, 45000 gives 00:45 and 75000 gives 01:15.
     */
    private static String format(long timeMS) {
        int timeSecond = (int) (timeMS / 1000);
        String stamp;
        if (timeSecond < 10) {
            stamp = "00:0" + timeSecond;
        } else if (timeSecond < 60) {
            stamp = "00:" + timeSecond;
        } else {
            int second = timeSecond / 60;
            StringBuilder decodeTime = new StringBuilder();
            decodeTime.append(second < 10 ? "0" + second : second).append(":");
            second = timeSecond % 60;
            decodeTime.append(second < 10 ? "0" + second : second);
            stamp = decodeTime.toString();
        }
        return stamp;
    }

    /**
     * Called from the constructor; every public setter relies on the views and layout manager
     * created here.
     */
    private void init() {
        Logger2.debug(TAG, "init");
        inflate(context, LayoutRes.layoutMusicClip, this);

        TextView tipText = findViewById(EditResourceIds.tvClipTip);
        tipText.setText(String.format(getResources().getString(StringRes2.stringMaxItemsTip), 15));

        mTimeLabel = findViewById(EditResourceIds.tvClipTime);

        mWaveRecyclerView = (WaveRecyclerView) findViewById(EditResourceIds.waveRecyclerView);
        mWaveRecyclerView.setLayoutManager(mLayoutManager = new WaveLayoutManager(context));
        mWaveRecyclerView.setAdapter(mWaveItemAdapter = new WaveItemAdapter(context));

        // Each scroll step updates the time label, and the idle state commits the new start time
        // and resumes any interrupted playback.
        mWaveRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                mWaveRecyclerView.syncWaveState();
                // 0 is RecyclerView.SCROLL_STATE_IDLE.
                if (newState == 0) {
                    if (null != mClipListener) {
                        mTimeLabel.setBackgroundResource(DrawableRes.bgTimeLabelActive);
                        mTimeLabel.setTextColor(ContextCompat.getColor(getContext(), ColorRes.timeLabelActive));

                        long currentSecond = mLayoutManager.getCurrentTime();
                        Logger2.debug(TAG, "On idle: " + currentSecond
                                + ", previous: " + mPreviousSecond
                                + ", animating: " + mIsScrolling);

                        // A scroll started by scrollToTime updates mPreviousSecond without
                        // notifying, so only user drags report a selection.
                        if (mPreviousSecond != currentSecond) {
                            if (!mIsScrolling) {
                                mClipListener.onSelectionChanged(currentSecond);
                            }
                            mPreviousSecond = currentSecond;
                        }

                        // Resumes playback that the drag stopped; togglePlayback also clears
                        // mIsManualDraging.
                        if (mNeedPlay) {
                            togglePlayback();
                            mNeedPlay = false;
                        }
                    }
                    if (null != mDelayAction) {
                        mDelayAction.run();
                        mDelayAction = null;
                    }
                    mIsScrolling = false;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                long currentTime = mLayoutManager.getCurrentTime();
                Logger2.debug(TAG, "currentSecond:" + currentTime);
                mTimeLabel.setText(format(currentTime));
                mWaveRecyclerView.syncWaveState();

                if (dx != 0) {
                    mTimeLabel.setBackgroundResource(DrawableRes.bgTimeLabelInactive);
                    mTimeLabel.setTextColor(ContextCompat.getColor(getContext(), ColorRes.timeLabelInactive));

                    // Only the first moved frame of a user drag stops playback. mNeedPlay keeps
                    // the prior state, and mSeekTime equal to the clip length takes the end branch
                    // of refreshClipState, which hides the cursor and rewinds it to 0.
                    if (!mIsManualDraging && !mIsScrolling) {
                        mNeedPlay = mPlaying;
                        mSeekTime = mClipTimelength;
                        refreshClipState();
                        mIsManualDraging = true;
                    }
                }
            }
        });
        mLayoutManager.setPerItemOccupiedTime(mPerItemOccupiedTime);
        mConfirmBtn = findViewById(EditResourceIds.btnConfirm);
        mConfirmBtn.setOnClickListener(this);
        mClipViewAction = findViewById(EditResourceIds.btnClip);
        mClipViewAction.setOnClickListener(this);
        // Both spacers start from 40dp, matching WaveLayoutManager's default start offset; the
        // cursor spacer is narrowed by half the cursor width.
        int defWidth = DensityUtils.dpToPx(getContext(), 40);
        findViewById(EditResourceIds.viewStartSpace).getLayoutParams().width = defWidth;
        findViewById(EditResourceIds.viewCursorSpace).getLayoutParams().width =
                (int) (defWidth - getResources().getDimension(DimenRes.cursorWidth) / 2);

        mImgPlay = findViewById(EditResourceIds.ivPlay);
        mCursor = findViewById(EditResourceIds.ivCursor);
        mCropPlayBtn = findViewById(EditResourceIds.btnCropPlay);
        mCropPlayBtn.setOnClickListener(v -> onCropClick(v));

        musicComponent = ComponentFactory.Companion.getInstance().getMusicComponent();
        if (null != musicComponent) {
            musicComponent.setMusicCallback(MusicClipView.this::onMusicClipped);
        }
    }

    public void setOnMusicClipListener(MusicClipListener listener) {
        mClipListener = listener;
    }

    /**
     * Ignored when ClickGuard.canClick() is false, before any tracking or toggling.
     */
    private void onCropClick(View v) {
        if (!ClickGuard.canClick()) {
            return;
        }
        EventTracker.onEvent("template_music_crop_click");

        togglePlayback();
    }

    /**
     * A clip result has arrived: the listener leaves its clipping state and the path is wrapped
     * and forwarded.
     */
    private void onMusicClipped(String result) {
        Logger2.info(TAG, "Music clipped " + result);

        if (null != mClipListener) {
            mClipListener.onClipping(false);
        }

        dispatchMusicItem(result);
    }

    /**
     * Converts the time to pixels and smooth-scrolls by that amount from the current offset. A
     * zero or negative offset runs the action at once; otherwise mIsScrolling suppresses the
     * selection report and the action runs at idle. Example: 120 px items of 3000 ms put 7500 ms
     * at 300 px.
     */
    private void scrollToTime(long targetTime, Runnable action) {
        int offset = mLayoutManager.timeToOffset(targetTime);
        Logger2.info(TAG, "Scroll to " + offset);
        if (offset <= 0) {
            if (null != action) {
                action.run();
            }
            return;
        }
        mIsScrolling = true;
        mDelayAction = action;
        mWaveRecyclerView.smoothScrollBy(offset, 0);
    }

    /**
     * A non-positive time runs the action immediately. Otherwise the scroll waits for the next
     * pre-draw, when layout has measured the item width that timeToOffset needs; postInvalidate
     * asks for the draw that triggers it.
     */
    public void seekToTime(long targetTime, @Nullable Runnable action) {
        Logger2.info(TAG, "Scroll to time " + targetTime);
        if (targetTime <= 0L) {
            if (null != action) {
                action.run();
            }
            return;
        }
        androidx.core.view.OneShotPreDrawListener.add(mWaveRecyclerView, () -> scrollToTime(targetTime, action));
        postInvalidate();
    }

    /**
     * Re-enables the clip button that onClick disabled, then reports the result. An empty or null
     * path yields a null item; otherwise the item takes mMusicInfo's id and original path, or
     * placeholders when none is set.
     */
    private void dispatchMusicItem(String result) {
        BeatMusicItem item = null;

        mClipViewAction.setClickable(true);

        if (!TextUtils.isEmpty(result)) {
            item = new BeatMusicItem();
            // 按照本地音乐控件处理
            item.musicType = BeatMusicItem.LOCAL_ITEM.musicType;
            item.musicId = null != mMusicInfo ? mMusicInfo.musicId : "Local";
            item.path = result;
            item.startTime = getStartTime();

            // 添加原始的音乐路径
            item.originalPath = null != mMusicInfo ? mMusicInfo.originalPath : "";

            // 添加pos
            item.position = mCurrentPosition;
        }

        if (null != mClipListener) {
            mClipListener.onMusicItemSelected(item);
        }
    }

    public void refreshTimeText() {
        Log.e(TAG, "updateMaxStopView: " + mLayoutManager.getScrollOffset()
                + ", duration=" + mItemsCount);
        long timelineTime = mLayoutManager.getCurrentTime();
        mTimeLabel.setText(format(timelineTime));

        mWaveRecyclerView.syncWaveState();
        mWaveRecyclerView.requestLayout();
    }

    public BeatMusicItem getAudioInfo() {
        return mMusicInfo;
    }

    public int getCurrentMusicPosition() {
        return mCurrentPosition;
    }

    /**
     * True while a scrollToTime smooth scroll runs; cleared at the next idle state.
     */
    private boolean mIsScrolling = false;
    /**
     * Start time seen at the last idle state, so only real changes are reported.
     */
    private long mPreviousSecond = 0L;

    /**
     * Confirm and clip act only when a listener exists and reports clipping enabled; both stop
     * playback first.
     */
    @Override
    public void onClick(View v) {
        if (!ClickGuard.canClick()) {
            return;
        }
        EventTracker.onEvent("template_music_crop_click");
        if (v.getId() == EditResourceIds.btnConfirm) {
            if (null != mClipListener && mClipListener.isClipEnabled()) {
                resetPendingSeek();
                mClipListener.onConfirm();
            }
        } else if (v.getId() == EditResourceIds.btnClip) {
            if (null != mClipListener && mClipListener.isClipEnabled()) {
                // Stays disabled until dispatchMusicItem runs, which blocks a second clip request
                // while one is pending.
                mClipViewAction.setClickable(false);

                resetPendingSeek();

                long startTime = getStartTime();
                long endTime = getEndTime();

                // mMusicInfo must have been set with setAudioInfo before a clip request.
                String newPath = mMusicInfo.path;

                // Reuses an earlier clip when the start is unchanged and path names an existing
                // file other than the original, so no new clip is made.
                if (startTime == mMusicInfo.startTime && !TextUtils.isEmpty(newPath)
                        && !newPath.equals(mMusicInfo.originalPath)) {
                    if (new File(newPath).exists()) {
                        Logger2.info(TAG, "Music already clipped " + newPath);
                        dispatchMusicItem(newPath);
                        return;
                    }
                }
                mClipListener.onClipping(true);
                musicComponent.clipMusic(context, mMusicInfo.originalPath, startTime, endTime);
            }
        }
    }

    public void setAudioInfo(BeatMusicItem info) {
        mMusicInfo = info;
    }

    /**
     * Sets the window length and scroll limit and needs setDuration first. Example: 40000 ms of
     * music with 3000 ms items (14 items, 2000 ms padding) and time 15000 give 5 clip items and a
     * factor of (42000 - 2000 - 15000) / 3000 ≈ 8.33 item widths.
     */
    public void setClipDurationTime(long time) {
        if (time <= 0) {
            return;
        }
        if (mMusicTimelength <= time) {
            mClipTimelength = mMusicTimelength;
            mClipCount = mItemsCount;
        } else {
            mClipTimelength = time;
            mClipCount = (int) (time / mPerItemOccupiedTime);
            Logger2.debug(TAG, "Clip items = " + mClipCount + ", should be 5!");
        }
        if (mClipCount >= mItemsCount) {
            mLayoutManager.setProgressFactor(0F);
        } else {
            // Equals (music length - time) / item time, because the item count times item time
            // minus padding is the music length; the strip can scroll until the window ends at the
            // music end.
            float progressFactor = (float) (mItemsCount * mPerItemOccupiedTime - mPaddingTime - time) * 1.0F / mPerItemOccupiedTime;
            mLayoutManager.setProgressFactor(progressFactor);
        }
        mLayoutManager.setClipItemCount(mClipCount);
        initAnimator();
    }

    public void setCurrentMusicPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

    /**
     * Records the music length and derives the item count, the padding and the last item's unused
     * width. Example: 40000 ms with 3000 ms items gives 14 items, 2000 ms of padding and an unused
     * width of two thirds of the waveItemWidth dimension.
     */
    public void setDuration(long duration) {
        mMusicTimelength = duration;

        // Ceiling division: when the division is not exact, (duration + item time) / item time is
        // one more than the floor.
        mItemsCount = (int) (duration % mPerItemOccupiedTime == 0 ?
                duration / mPerItemOccupiedTime :
                (duration + mPerItemOccupiedTime) / mPerItemOccupiedTime);
        Logger2.debug(TAG, "Total items = " + mItemsCount);

        mPaddingTime = mItemsCount * mPerItemOccupiedTime - duration;

        if (mItemsCount > 0) {
            mWaveItemAdapter.setItemCount(mItemsCount);
        }

        int last = (int) (duration % mPerItemOccupiedTime);
        if (last > 0) {
            float unusedWidth = (getResources().getDimension(DimenRes.waveItemWidth) * (1.0F
                    * (mPerItemOccupiedTime - last) / mPerItemOccupiedTime));
            mPaddingDiff = (int) unusedWidth;
        } else {
            mPaddingDiff = 0;
        }

    }

    /**
     * Also gates the play button and the waveform strip, which are separate views.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mCropPlayBtn.setClickable(enabled);
        mWaveRecyclerView.setEnabled(enabled);
    }

    /**
     * Call before setDuration and setClipDurationTime, since both divide by this value.
     */
    public void setPerItemOccupiedTime(long time) {
        mPerItemOccupiedTime = time;
        mLayoutManager.setPerItemOccupiedTime(mPerItemOccupiedTime);
    }

    /**
     * Set by refreshClipState and cleared by play; it lets onAnimationEnd tell a cancel from a
     * finish.
     */
    private boolean mHasStopped = false;

    class WaveItemAdapter extends BaseListAdapter<Integer> {

        WaveItemAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(@NonNull AudioViewHolder holder, int position) {
            int max = getItemCount();
            View v = holder.getView(EditResourceIds.viewLastPadding);
            // The padding view shows only on the last item, and only with at least five items and
            // a positive mPaddingDiff; every other bind hides it because holders are recycled.
            if (max < 5 || (position != max - 1) || mPaddingDiff <= 0) {
                v.setVisibility(View.GONE);
            } else {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) v.getLayoutParams();
                params.width = mPaddingDiff;
                v.setVisibility(View.VISIBLE);
                boolean rtl = ScreenUtils.isRtl(getContext());
                if (rtl) {
                    int diff = (int) getResources().getDimension(DimenRes.waveItemWidth) - mPaddingDiff;
                    params.setMarginEnd(diff);
                    v.setLayoutParams(params);
                }
            }
        }

        @NonNull
        @Override
        public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(LayoutRes.layoutWaveItem, parent, false);
            return new AudioViewHolder(v);
        }

        public void setItemCount(int count) {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.clear();
            for (int i = 0; i < count; i++) {
                items.add(i);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return null == items ? 0 : items.size();
        }
    }
}
