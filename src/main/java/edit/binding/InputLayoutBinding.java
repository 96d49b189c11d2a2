/*
 * Binds the input layout, whose root is a CombineTextInputLayout holding an image and an edit
 * text. inflate creates the tree, and bind resolves the two children and throws with the resource
 * name of the first one missing.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydelor.edit.EditResourceIds;
import com.cydelor.edit.LayoutRes;
import com.cydelor.edit.view.CombineTextInputLayout;

public final class InputLayoutBinding implements ViewBinding {
  @NonNull
  private final CombineTextInputLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final AppCompatEditText editText;

  @NonNull
  public final CombineTextInputLayout inputLayout;

  private InputLayoutBinding(@NonNull CombineTextInputLayout rootView, @NonNull ImageView imageView,
      @NonNull AppCompatEditText editText, @NonNull CombineTextInputLayout inputLayout) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.editText = editText;
    this.inputLayout = inputLayout;
  }

  @Override
  @NonNull
  public CombineTextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No-parent form: the root is inflated detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InputLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, otherwise parent.addView fails with
    // NullPointerException.
    View root = inflater.inflate(LayoutRes.inputLayout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = EditResourceIds.inputImage;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = EditResourceIds.inputEditText;
      AppCompatEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById only searches below the
      // root. inputLayout and the root field end up as the same object, and a root of another type
      // throws ClassCastException at this first cast.
      CombineTextInputLayout inputLayout = (CombineTextInputLayout) rootView;

      return new InputLayoutBinding((CombineTextInputLayout) rootView, imageView, editText,
          inputLayout);
    }
    // Reached only through a break, so id is the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
