/*
 * Wraps a custom toast layout so its message TextView can be set directly; inflate builds the tree
 * and the constructor finds the text view once.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import picture.editor.pictureeditor.pics.fx.R;

/** Binding for R.layout.toast. */
public final class ToastBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final TextView toastText;

  private ToastBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.toastText = rootView.findViewById(R.id.toast_text);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent false the tree stays detached and ready to hand to whatever displays it;
    // a given parent only shapes its layout params.
    View root = inflater.inflate(R.layout.toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ToastBinding((LinearLayout) root);
  }
}
