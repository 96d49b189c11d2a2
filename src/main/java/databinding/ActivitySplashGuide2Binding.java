/*
 * Gives typed access to the views of the activity_splash_guide2 layout. It looks up the same ids
 * with the same view types as ActivitySplashGuide1Binding but inflates its own layout resource. An
 * instance comes from bind, called directly or through either inflate overload, and bind builds
 * one only when all seven child views are present under the root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_splash_guide2, written as the build tools would generate it.
 */
public final class ActivitySplashGuide2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final VideoView videoGuide;

  @NonNull
  public final ImageView guideImgTopVideo;

  @NonNull
  public final TextView guideTitle;

  @NonNull
  public final ImageView ivSlideLeft;

  @NonNull
  public final TextView btStart;

  @NonNull
  public final TextView guidePrivacy;

  @NonNull
  public final FrameLayout bannerContainer;

  /**
   * Called only from bind once each argument has been checked for null; the root is the same view
   * bind searched.
   */
  private ActivitySplashGuide2Binding(@NonNull ConstraintLayout rootView, @NonNull VideoView videoGuide, @NonNull ImageView guideImgTopVideo, @NonNull TextView guideTitle, @NonNull ImageView ivSlideLeft, @NonNull TextView btStart, @NonNull TextView guidePrivacy, @NonNull FrameLayout bannerContainer) {
    this.rootView = rootView;
    this.videoGuide = videoGuide;
    this.guideImgTopVideo = guideImgTopVideo;
    this.guideTitle = guideTitle;
    this.ivSlideLeft = ivSlideLeft;
    this.btStart = btStart;
    this.guidePrivacy = guidePrivacy;
    this.bannerContainer = bannerContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashGuide2Binding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the returned root has no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashGuide2Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false here keeps inflate from attaching, so it returns the layout root rather than
    // parent; parent, if any, is used only for layout params.
    View root = inflater.inflate(R.layout.activity_splash_guide2, parent, false);
    if (attachToParent) {
      // Requires a non-null parent; a null parent with attachToParent true ends in a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashGuide2Binding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // id is updated before each of the seven lookups, so when one returns null and breaks out of
    // the block, id names exactly that view; earlier lookups have succeeded and later ones were
    // never tried.
    missingId: {
      id = R.id.video_guide;
      VideoView videoGuide = ViewBindings.findChildViewById(rootView, id);
      if (videoGuide == null) {
        break missingId;
      }

      id = R.id.guide_img_top_video;
      ImageView guideImgTopVideo = ViewBindings.findChildViewById(rootView, id);
      if (guideImgTopVideo == null) {
        break missingId;
      }

      id = R.id.guide_title;
      TextView guideTitle = ViewBindings.findChildViewById(rootView, id);
      if (guideTitle == null) {
        break missingId;
      }

      id = R.id.iv_slide_left;
      ImageView ivSlideLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivSlideLeft == null) {
        break missingId;
      }

      id = R.id.bt_start;
      TextView btStart = ViewBindings.findChildViewById(rootView, id);
      if (btStart == null) {
        break missingId;
      }

      id = R.id.guide_privacy;
      TextView guidePrivacy = ViewBindings.findChildViewById(rootView, id);
      if (guidePrivacy == null) {
        break missingId;
      }

      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException after all
      // lookups passed.
      return new ActivitySplashGuide2Binding((ConstraintLayout) rootView, videoGuide, guideImgTopVideo, guideTitle, ivSlideLeft, btStart, guidePrivacy, bannerContainer);
    }
    // Converts the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
