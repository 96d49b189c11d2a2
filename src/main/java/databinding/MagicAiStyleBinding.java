/*
 * Binds the magic_ai_style layout: a status bar, a back icon, a RecyclerView, and a LinearLayout
 * error panel with a retry TextView. inflate loads the layout detached, attaches it to the parent
 * only on request, and passes the root to bind. bind looks up the five ids in order and throws a
 * NullPointerException naming the first one that is missing. getRoot returns the LinearLayout root
 * the views were found under.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout magic_ai_style, written as the build tools would generate it.
 */
public final class MagicAiStyleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View statusBar;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final RecyclerView styleList;

  /**
   * Both the list and this error panel are required views. Which of them is visible at a time is
   * left to the caller.
   */
  @NonNull
  public final LinearLayout errorView;

  @NonNull
  public final TextView btnRetry;

  private MagicAiStyleBinding(@NonNull LinearLayout rootView, @NonNull View statusBar, @NonNull ImageView btnBack, @NonNull RecyclerView styleList, @NonNull LinearLayout errorView, @NonNull TextView btnRetry) {
    this.rootView = rootView;
    this.statusBar = statusBar;
    this.btnBack = btnBack;
    this.styleList = styleList;
    this.errorView = errorView;
    this.btnRetry = btnRetry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MagicAiStyleBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is not attached and its layout_ attributes are not applied
    // as LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MagicAiStyleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The root is inflated detached, and attachToParent is applied through addView afterwards. A
    // true flag with a null parent throws there.
    View root = inflater.inflate(R.layout.magic_ai_style, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MagicAiStyleBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // id is updated before every search, so after a break the message names the first missing id
    // of status_bar, btn_back, style_list, error_view and btn_retry.
    missingId: {
      id = R.id.status_bar;
      View statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.style_list;
      RecyclerView styleList = ViewBindings.findChildViewById(rootView, id);
      if (styleList == null) {
        break missingId;
      }

      id = R.id.error_view;
      LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      // The cast to LinearLayout is reached only when all five views were found.
      return new MagicAiStyleBinding((LinearLayout) rootView, statusBar, btnBack, styleList, errorView, btnRetry);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
