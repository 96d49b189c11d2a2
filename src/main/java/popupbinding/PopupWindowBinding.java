/*
 * Wraps the inflated popup_window layout so callers reach its five action views as fields. inflate
 * builds the view tree with no parent, and the constructor looks up each id once and keeps the
 * result.
 */
package popupbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.cydelor.base.view.GradientColorWithingDrawableTextView;

import picture.editor.pictureeditor.pics.fx.R;

/** Binding of the photo edit popup (layout popup_window). */
public final class PopupWindowBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final TextView tvReplace;
  @NonNull public final TextView tvEdit;
  @NonNull public final TextView tvMirror;
  @NonNull public final TextView tvDelete;
  @NonNull public final GradientColorWithingDrawableTextView tvOneClick;

  /**
   * Each lookup runs once here, so the layout must contain all five ids for the fields to hold
   * views.
   */
  private PopupWindowBinding(@NonNull LinearLayout root) {
    rootView = root;
    tvReplace = root.findViewById(R.id.tv_replace);
    tvEdit = root.findViewById(R.id.tv_edit);
    tvMirror = root.findViewById(R.id.tv_mirror);
    tvDelete = root.findViewById(R.id.tv_delete);
    tvOneClick = root.findViewById(R.id.tv_one_click);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupWindowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attachToRoot false, so the caller attaches the root itself. The
    // cast requires the layout's root to be a LinearLayout, or it throws ClassCastException.
    return new PopupWindowBinding((LinearLayout) inflater.inflate(R.layout.popup_window, null, false));
  }
}
