package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydelor.base.view.RoundRectProgressBar;
import com.cydelor.edit.EditResourceIds;
import com.cydelor.edit.LayoutRes;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * Binding for LayoutRes.roundProgressItem, one row of the cloud music list. The RelativeLayout
 * root fills both rootView and reLayout.
 */
public final class RoundProgressItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout reLayout;

  @NonNull
  public final RelativeLayout rlUse;

  @NonNull
  public final ImageView ivMusicIcon;

  @NonNull
  public final ImageView yunDownloadIcon;

  @NonNull
  public final ImageView ivFavoriteIcon;

  @NonNull
  public final ImageView ivFavoriteBg;

  @NonNull
  public final TextView tvAudioName;

  @NonNull
  public final TextView tvAudioTime;

  @NonNull
  public final RoundRectProgressBar yunCircleProgressBar;

  @NonNull
  public final ImageView mvMusicLockView;

  @NonNull
  public final TextView yunUseIcon;

  private RoundProgressItemBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout reLayout,
      @NonNull RelativeLayout rlUse, @NonNull ImageView ivMusicIcon, @NonNull ImageView yunDownloadIcon,
      @NonNull ImageView ivFavoriteIcon, @NonNull ImageView ivFavoriteBg,
      @NonNull TextView tvAudioName, @NonNull TextView tvAudioTime,
      @NonNull RoundRectProgressBar yunCircleProgressBar, @NonNull ImageView mvMusicLockView,
      @NonNull TextView yunUseIcon) {
    this.rootView = rootView;
    this.reLayout = reLayout;
    this.rlUse = rlUse;
    this.ivMusicIcon = ivMusicIcon;
    this.yunDownloadIcon = yunDownloadIcon;
    this.ivFavoriteIcon = ivFavoriteIcon;
    this.ivFavoriteBg = ivFavoriteBg;
    this.tvAudioName = tvAudioName;
    this.tvAudioTime = tvAudioTime;
    this.yunCircleProgressBar = yunCircleProgressBar;
    this.mvMusicLockView = mvMusicLockView;
    this.yunUseIcon = yunUseIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RoundProgressItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only supplies layout params, and attachToParent decides about adding. No
    // parameterless overload exists, so callers without a parent pass null and false.
    View root = inflater.inflate(LayoutRes.roundProgressItem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RoundProgressItemBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes id first, so the exception after the block names the first missing view.
    missingId: {
      // The root layout doubles as the reLayout field.
      RelativeLayout rootView2 = (RelativeLayout) rootView;

      // The root cast above runs before this lookup. A root that is not a RelativeLayout throws
      // ClassCastException even when later views are also missing.
      id = R.id.rl_use;
      RelativeLayout rlUse = ViewBindings.findChildViewById(rootView, id);
      if (rlUse == null) {
        break missingId;
      }

      id = R.id.iv_music_icon;
      ImageView ivMusicIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMusicIcon == null) {
        break missingId;
      }

      id = R.id.yun_download_icon;
      ImageView yunDownloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (yunDownloadIcon == null) {
        break missingId;
      }

      id = R.id.iv_favorite_icon;
      ImageView ivFavoriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFavoriteIcon == null) {
        break missingId;
      }

      id = R.id.iv_favorite_bg;
      ImageView ivFavoriteBg = ViewBindings.findChildViewById(rootView, id);
      if (ivFavoriteBg == null) {
        break missingId;
      }

      id = R.id.tv_audio_name;
      TextView tvAudioName = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioName == null) {
        break missingId;
      }

      id = R.id.tv_audio_time;
      TextView tvAudioTime = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioTime == null) {
        break missingId;
      }

      id = R.id.yun_circle_progress_bar;
      RoundRectProgressBar yunCircleProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (yunCircleProgressBar == null) {
        break missingId;
      }

      id = R.id.mv_music_lock_view;
      // mvMusicLockView is bound as an ImageView. Assigning the generic lookup result inserts a
      // cast, so a view of another class throws ClassCastException instead of the missing-view error.
      ImageView mvMusicLockView = ViewBindings.findChildViewById(rootView, id);
      if (mvMusicLockView == null) {
        break missingId;
      }

      id = R.id.yun_use_icon;
      TextView yunUseIcon = ViewBindings.findChildViewById(rootView, id);
      if (yunUseIcon == null) {
        break missingId;
      }

      // Argument order must match the constructor. rootView2 appears twice, in the rootView and
      // reLayout positions.
      return new RoundProgressItemBinding(rootView2, rootView2, rlUse, ivMusicIcon,
          yunDownloadIcon, ivFavoriteIcon, ivFavoriteBg, tvAudioName, tvAudioTime,
          yunCircleProgressBar, mvMusicLockView, yunUseIcon);
    }
    // Reached only through a break. A successful bind always returns inside the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
