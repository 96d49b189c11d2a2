/*
 * inflate creates the layout's tree, and bind gathers its eleven required child views into final
 * fields beside the ConstraintLayout root, in the order they are declared. If an id is missing,
 * bind stops at the first such id and throws a NullPointerException naming it, so a binding exists
 * only with every field set.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_face_aigc, written as the build tools would generate it.
 */
public final class ActivityFaceAigcBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View statusBarView;

  @NonNull
  public final FrameLayout backButton;

  @NonNull
  public final ImageView rotatedView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final LinearLayout bottomLayout;

  /**
   * In this layout the view under progress_bar is a FrameLayout container, since each layout
   * decides the type bound to a shared R id.
   */
  @NonNull
  public final FrameLayout progressBar;

  @NonNull
  public final View pbLoading;

  @NonNull
  public final FrameLayout clSpeedUp;

  @NonNull
  public final TextView clSpeedUpProgress;

  private ActivityFaceAigcBinding(@NonNull ConstraintLayout rootView, @NonNull View statusBarView, @NonNull FrameLayout backButton, @NonNull ImageView rotatedView, @NonNull TextView titleText, @NonNull FrameLayout previewContainer, @NonNull ImageView previewImage, @NonNull LinearLayout bottomLayout, @NonNull FrameLayout progressBar, @NonNull View pbLoading, @NonNull FrameLayout clSpeedUp, @NonNull TextView clSpeedUpProgress) {
    this.rootView = rootView;
    this.statusBarView = statusBarView;
    this.backButton = backButton;
    this.rotatedView = rotatedView;
    this.titleText = titleText;
    this.previewContainer = previewContainer;
    this.previewImage = previewImage;
    this.bottomLayout = bottomLayout;
    this.progressBar = progressBar;
    this.pbLoading = pbLoading;
    this.clSpeedUp = clSpeedUp;
    this.clSpeedUpProgress = clSpeedUpProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFaceAigcBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes from the XML have no container
    // to apply to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFaceAigcBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach false makes inflate return the layout's root instead of the parent. attachToParent
    // true then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_face_aigc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFaceAigcBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // A null lookup breaks out to the throw below with id still set to the missing view's id, so
    // the views after it go unchecked.
    missingId: {
      id = R.id.status_bar_view;
      View statusBarView = ViewBindings.findChildViewById(rootView, id);
      if (statusBarView == null) {
        break missingId;
      }

      id = R.id.back_button;
      FrameLayout backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.rotated_view;
      ImageView rotatedView = ViewBindings.findChildViewById(rootView, id);
      if (rotatedView == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.preview_container;
      FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.preview_image;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.bottom_layout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      // A view found under this id but of another class fails the assignment with
      // ClassCastException instead of reaching the missing-id path.
      FrameLayout progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      View pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.cl_speed_up;
      FrameLayout clSpeedUp = ViewBindings.findChildViewById(rootView, id);
      if (clSpeedUp == null) {
        break missingId;
      }

      id = R.id.cl_speed_up_progress;
      TextView clSpeedUpProgress = ViewBindings.findChildViewById(rootView, id);
      if (clSpeedUpProgress == null) {
        break missingId;
      }

      // Only the root is cast without a lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new ActivityFaceAigcBinding((ConstraintLayout) rootView, statusBarView, backButton, rotatedView, titleText, previewContainer, previewImage, bottomLayout, progressBar, pbLoading, clSpeedUp, clSpeedUpProgress);
    }
    // getResourceName yields the package:type/name form of the id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
