/*
 * Binds the progress item layout to the parent it is inflated into. inflate adds the layout's
 * views to the given parent and then binds that parent, so the binding's root is the caller's
 * ViewGroup rather than a view the layout owns. bind looks up seven descendants by id and stops
 * with a NullPointerException at the first one missing.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydelor.base.view.CircleProgressView;
import com.cydelor.base.view.RoundedImageView;
import com.cydelor.edit.EditResourceIds;
import com.cydelor.edit.LayoutRes;

public final class ProgressItemBinding implements ViewBinding {
  /**
   * Typed as plain View because the root is whatever view bind receives, and no cast is made at
   * construction.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final RoundedImageView topImage;

  @NonNull
  public final RoundedImageView bottomImage;

  @NonNull
  public final ConstraintLayout conLayout;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final CircleProgressView progressLayout;

  @NonNull
  public final TextView textView;

  private ProgressItemBinding(@NonNull View rootView, @NonNull ImageView imageView,
      @NonNull RoundedImageView topImage, @NonNull RoundedImageView bottomImage,
      @NonNull ConstraintLayout conLayout, @NonNull LinearLayout linearLayout,
      @NonNull CircleProgressView progressLayout, @NonNull TextView textView) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.topImage = topImage;
    this.bottomImage = bottomImage;
    this.conLayout = conLayout;
    this.linearLayout = linearLayout;
    this.progressLayout = progressLayout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with the message parent, before inflation starts. The NonNull
    // annotation alone does not stop a null at run time.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root, this two-argument inflate attaches the layout's views to parent. Its
    // return value is not used.
    inflater.inflate(LayoutRes.progressItem, parent);
    // Binding parent means the lookups search all of parent's children in order. A view with the
    // same id that was already in parent before this call is found first.
    return bind(parent);
  }

  @NonNull
  public static ProgressItemBinding bind(@NonNull View rootView) {
    // Holds the id under lookup so the failure path can report it.
    int id;
    missingId: {
      id = EditResourceIds.itemImage;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = EditResourceIds.topImage;
      RoundedImageView topImage = ViewBindings.findChildViewById(rootView, id);
      if (topImage == null) {
        break missingId;
      }

      id = EditResourceIds.bottomImage;
      RoundedImageView bottomImage = ViewBindings.findChildViewById(rootView, id);
      if (bottomImage == null) {
        break missingId;
      }

      id = EditResourceIds.itemContentLayout;
      ConstraintLayout conLayout = ViewBindings.findChildViewById(rootView, id);
      if (conLayout == null) {
        break missingId;
      }

      id = EditResourceIds.itemLinearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = EditResourceIds.circleProgress;
      CircleProgressView progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = EditResourceIds.itemText;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // rootView is stored uncast, so any View type is accepted once all seven lookups have
      // succeeded.
      return new ProgressItemBinding(rootView, imageView, topImage, bottomImage, conLayout,
          linearLayout, progressLayout, textView);
    }
    // getResourceName can throw Resources.NotFoundException instead if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
