/*
 * Binds the preview_more_popup layout. inflate builds the views and hands the root to bind. bind
 * looks up the dislike and report rows by id and keeps them, with the LinearLayout root, in final
 * fields for the caller.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout preview_more_popup, written as the build tools would generate it.
 */
public final class PreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout clDislike;

  @NonNull
  public final LinearLayout reportView;

  private PreviewBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout clDislike, @NonNull LinearLayout reportView) {
    this.rootView = rootView;
    this.clDislike = clDislike;
    this.reportView = reportView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so it can supply layout params; the add, when asked for, happens
    // next. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.preview_more_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreviewBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Each id is set before its lookup, so breaking out leaves id at the first missing view, and
    // the throw below names that view.
    missingId: {
      id = R.id.cl_dislike;
      LinearLayout clDislike = ViewBindings.findChildViewById(rootView, id);
      if (clDislike == null) {
        break missingId;
      }

      id = R.id.report_view;
      LinearLayout reportView = ViewBindings.findChildViewById(rootView, id);
      if (reportView == null) {
        break missingId;
      }

      // This cast needs the layout's root to be a LinearLayout; any other root throws
      // ClassCastException.
      return new PreviewBinding((LinearLayout) rootView, clDislike, reportView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
