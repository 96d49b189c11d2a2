/*
 * Binds the background_entry layout, a FrameLayout root with a single required FrameLayout child,
 * preview_view, and both inflate overloads end in bind, which throws if that child is absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout background_entry, written as the build tools would generate it.
 */
public final class BackgroundEntryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout previewView;

  /**
   * Called only by bind, with a preview view that was found.
   */
  private BackgroundEntryBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout previewView) {
    this.rootView = rootView;
    this.previewView = previewView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackgroundEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackgroundEntryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root rather than parent; a non-null
    // parent is required below if attachToParent is true.
    View root = inflater.inflate(R.layout.background_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackgroundEntryBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // With a single lookup, the id named in the exception can only be preview_view.
    missingId: {
      id = R.id.preview_view;
      FrameLayout previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a FrameLayout.
      return new BackgroundEntryBinding((FrameLayout) rootView, previewView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
