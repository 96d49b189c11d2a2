/*
 * inflate builds the layout's views, optionally adds them to a parent, and hands the root to bind.
 * bind looks up each of the five child views by id and wraps them together with the root. Every
 * field therefore references a view of one inflated tree, and a layout lacking any of those ids
 * fails in bind rather than later.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_component_task, written as the build tools would generate it.
 */
public final class ActivityComponentTaskBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final FrameLayout topContainer;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final TextView homeButton;

  @NonNull
  public final ProgressBar progressBar;

  private ActivityComponentTaskBinding(@NonNull FrameLayout rootView, @NonNull ImageView backgroundImage, @NonNull FrameLayout topContainer, @NonNull ImageView closeButton, @NonNull TextView homeButton, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.backgroundImage = backgroundImage;
    this.topContainer = topContainer;
    this.closeButton = closeButton;
    this.homeButton = homeButton;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityComponentTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComponentTaskBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach false returns the layout's own root rather than the parent, which is
    // what bind needs. The add happens next, and it needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_component_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComponentTaskBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Each failed lookup breaks out of this block, skipping the return, with id still naming the
    // view that was not found.
    missingId: {
      id = R.id.background_image;
      ImageView backgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.top_container;
      FrameLayout topContainer = ViewBindings.findChildViewById(rootView, id);
      if (topContainer == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.home_button;
      TextView homeButton = ViewBindings.findChildViewById(rootView, id);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a layout whose root is not a FrameLayout throws
      // ClassCastException here.
      return new ActivityComponentTaskBinding((FrameLayout) rootView, backgroundImage, topContainer, closeButton, homeButton, progressBar);
    }
    // getResourceName gives the full package:type/name form of the id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
