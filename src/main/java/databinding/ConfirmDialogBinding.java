/*
 * Gives typed access to the dialog_home_confirm layout: a root LinearLayout holding a FrameLayout
 * container and two TextView buttons. Both inflate overloads hand the inflated root to bind, which
 * resolves the three children by id and returns a binding of final references, or throws at the
 * first view that is missing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout dialog_home_confirm, written as the build tools would generate it.
 */
public final class ConfirmDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final TextView confirmButton;

  private ConfirmDialogBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout container, @NonNull TextView cancelButton, @NonNull TextView confirmButton) {
    this.rootView = rootView;
    this.container = container;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfirmDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfirmDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach set to false still lets parent supply layout params, and attaching
    // separately below means bind works on the inflated root either way.
    View root = inflater.inflate(R.layout.dialog_home_confirm, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which then needs a non-null parent, or addView
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfirmDialogBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Each break leaves this block with id holding the lookup that just failed, so one error path
    // serves all three checks.
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      TextView confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      // Throws ClassCastException if the root given to bind is not a LinearLayout.
      return new ConfirmDialogBinding((LinearLayout) rootView, container, cancelButton, confirmButton);
    }
    // getResourceName gives the package:id/name form, for example ending in id/cancel_button when
    // that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
