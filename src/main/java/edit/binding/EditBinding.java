/*
 * Collects typed references to the template editor's views: the player and its overlays, the
 * watermark controls, the toolbar buttons, the music indicators, the photo list and the bottom and
 * animation hosts. Both inflate forms end in the private constructor. It finds each view by id
 * under the root and then fills the role-named fields from views it has already found, so one view
 * can be reached under two names.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.cydelor.edit.view.CombineEditorPhotoList;
import com.cydelor.slideplayer.module.player.PlayerView;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Binding of the template editor (layout activity_combine_edit). The interaction lock names the
 * toolbar views by their role: backView is ivBack, exportView tvSave, musicView ivMusic, editView
 * and seekBar the photo list, filterView the player.
 */
public final class EditBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;
  @NonNull public final View statusBar;
  @NonNull public final View bgView;
  @NonNull public final FrameLayout flContainer169;
  @NonNull public final PlayerView playerView;
  @NonNull public final ImageView playerMaskView;
  @NonNull public final ImageView ivPlay;
  @NonNull public final ImageView ivWatermark;
  @NonNull public final ImageView ivWatermarkClose;
  @NonNull public final TextView tvWatermarkClose;
  @NonNull public final ImageView ivBack;
  @NonNull public final ImageView ivReport;
  @NonNull public final TextView tvSave;
  /**
   * Typed as a plain View, so callers get no ImageView methods through this field.
   */
  @NonNull public final View ivMusic;
  @NonNull public final ImageView musicCover;
  @NonNull public final LottieAnimationView musicWave;
  @NonNull public final CombineEditorPhotoList photoList;
  @NonNull public final View maskLayer;
  @NonNull public final FrameLayout mvAnimviewHost;
  @NonNull public final FrameLayout bottomContainer;
  @NonNull public final View backView;
  @NonNull public final View exportView;
  @NonNull public final View musicView;
  @NonNull public final View editView;
  @NonNull public final View filterView;
  @NonNull public final CombineEditorPhotoList seekBar;

  /**
   * Each lookup uses View.findViewById on the root, which searches all descendants and the root
   * itself; if an id occurs twice, the first match found is kept.
   */
  private EditBinding(@NonNull ConstraintLayout root) {
    rootView = root;
    statusBar = root.findViewById(R.id.status_bar);
    bgView = root.findViewById(R.id.bg_view);
    flContainer169 = root.findViewById(R.id.fl_container_169);
    playerView = root.findViewById(R.id.player_view);
    playerMaskView = root.findViewById(R.id.player_mask_view);
    ivPlay = root.findViewById(R.id.iv_play);
    ivWatermark = root.findViewById(R.id.iv_watermark);
    ivWatermarkClose = root.findViewById(R.id.iv_watermark_close);
    tvWatermarkClose = root.findViewById(R.id.tv_watermark_close);
    ivBack = root.findViewById(R.id.iv_back);
    ivReport = root.findViewById(R.id.iv_report);
    tvSave = root.findViewById(R.id.tv_save);
    ivMusic = root.findViewById(R.id.iv_music);
    musicCover = root.findViewById(R.id.music_cover);
    musicWave = root.findViewById(R.id.music_wave);
    photoList = root.findViewById(R.id.photo_list);
    maskLayer = root.findViewById(R.id.mask_layer);
    mvAnimviewHost = root.findViewById(R.id.mv_animview_host);
    bottomContainer = root.findViewById(R.id.bottom_container);
    // The role fields point at the same objects found above, not copies, so they must follow those
    // lookups; reading a blank final before it is assigned does not compile.
    backView = ivBack;
    exportView = tvSave;
    musicView = ivMusic;
    editView = photoList;
    filterView = playerView;
    seekBar = photoList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree, the same as the three-argument form with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false, and the view is added by hand below, so root is the inflated layout
    // itself; with attach true LayoutInflater would return parent instead, and the cast below
    // would not hold. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_combine_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new EditBinding((ConstraintLayout) root);
  }
}
