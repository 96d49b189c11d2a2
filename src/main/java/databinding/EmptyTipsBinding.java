/*
 * Gives typed access to the gallery_empty_tips layout: a root LinearLayout with an ImageView and a
 * TextView. inflate creates the tree, and bind checks both children, throwing at the first one
 * missing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout gallery_empty_tips, written as the build tools would generate it.
 */
public final class EmptyTipsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final TextView emptyText;

  private EmptyTipsBinding(@NonNull LinearLayout rootView, @NonNull ImageView emptyIcon, @NonNull TextView emptyText) {
    this.rootView = rootView;
    this.emptyIcon = emptyIcon;
    this.emptyText = emptyText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmptyTipsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmptyTipsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Here parent, if given, only supplies layout params; the view joins it through addView below
    // when attachToParent is true, which then needs parent to be non-null.
    View root = inflater.inflate(R.layout.gallery_empty_tips, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmptyTipsBinding bind(@NonNull View rootView) {
    // findChildViewById searches below the root, not the root itself, and returns null when no
    // descendant has the id; the icon is checked before the text, so a tree missing both reports
    // empty_icon.
    ImageView emptyIcon = ViewBindings.findChildViewById(rootView, R.id.empty_icon);
    if (emptyIcon == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.empty_icon));
    }
    TextView emptyText = ViewBindings.findChildViewById(rootView, R.id.empty_text);
    if (emptyText == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.empty_text));
    }
    // Throws ClassCastException if the root is not a LinearLayout.
    return new EmptyTipsBinding((LinearLayout) rootView, emptyIcon, emptyText);
  }
}
