/*
 * Binds the edit_mv_res layout: a RecyclerView plus two LinearLayout panels, each with its own
 * Button, for an empty-favorites state and a network-error state. Only the three-argument inflate
 * exists here, so callers must say whether to attach. The root goes to bind, which finds the five
 * ids in order and throws a NullPointerException naming the first one missing. The object keeps
 * the views and the FrameLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout edit_mv_res (one page of the cloud music list), written as the build
 * tools would generate it.
 */
public final class MvResBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView mvResRecyclerview;

  @NonNull
  public final LinearLayout emptyFavoritesView;

  @NonNull
  public final Button emptyFavoritesButton;

  @NonNull
  public final LinearLayout networkErrorView;

  @NonNull
  public final Button networkRetryButton;

  /**
   * Stores views that bind has already checked to be non-null. The constructor itself does not
   * check anything.
   */
  private MvResBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView mvResRecyclerview,
      @NonNull LinearLayout emptyFavoritesView, @NonNull Button emptyFavoritesButton,
      @NonNull LinearLayout networkErrorView, @NonNull Button networkRetryButton) {
    this.rootView = rootView;
    this.mvResRecyclerview = mvResRecyclerview;
    this.emptyFavoritesView = emptyFavoritesView;
    this.emptyFavoritesButton = emptyFavoritesButton;
    this.networkErrorView = networkErrorView;
    this.networkRetryButton = networkRetryButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MvResBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only supplies LayoutParams here, because attaching happens by hand. With
    // attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.edit_mv_res, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MvResBinding bind(@NonNull View rootView) {
    // Holds the id being searched, so the code after the block can name the first view not found.
    int id;
    missingId: {
      id = R.id.mv_res_recyclerview;
      RecyclerView mvResRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (mvResRecyclerview == null) {
        break missingId;
      }

      // The empty-favorites panel and its button are looked up separately, each from the whole
      // root. The layout only needs both ids present somewhere below the root.
      id = R.id.empty_favorites_view;
      LinearLayout emptyFavoritesView = ViewBindings.findChildViewById(rootView, id);
      if (emptyFavoritesView == null) {
        break missingId;
      }

      id = R.id.empty_favorites_button;
      Button emptyFavoritesButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyFavoritesButton == null) {
        break missingId;
      }

      id = R.id.network_error_view;
      LinearLayout networkErrorView = ViewBindings.findChildViewById(rootView, id);
      if (networkErrorView == null) {
        break missingId;
      }

      id = R.id.network_retry_button;
      Button networkRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (networkRetryButton == null) {
        break missingId;
      }

      // The root must be a FrameLayout. The cast runs only after all five lookups succeed.
      return new MvResBinding((FrameLayout) rootView, mvResRecyclerview, emptyFavoritesView,
          emptyFavoritesButton, networkErrorView, networkRetryButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
