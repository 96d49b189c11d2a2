/*
 * Gives typed access to the activity_ai_photo_templates layout under its ConstraintLayout root,
 * through five child fields that bind guarantees are present. The inflate overloads inflate the
 * layout detached, attach it on request and delegate to bind. bind can also wrap a root inflated
 * elsewhere.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_ai_photo_templates, written as the build tools would generate it.
 */
public final class AiPhotoTemplatesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View statusBar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final RecyclerView rvTemplates;

  @NonNull
  public final ImageView ivTop;

  /**
   * Only bind constructs instances, passing views that each passed a null check.
   */
  private AiPhotoTemplatesBinding(@NonNull ConstraintLayout rootView, @NonNull View statusBar, @NonNull ImageView ivBack, @NonNull TextView tvTitle, @NonNull RecyclerView rvTemplates, @NonNull ImageView ivTop) {
    this.rootView = rootView;
    this.statusBar = statusBar;
    this.ivBack = ivBack;
    this.tvTitle = tvTitle;
    this.rvTemplates = rvTemplates;
    this.ivTop = ivTop;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiPhotoTemplatesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiPhotoTemplatesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout's root view, which is what bind has to
    // search; any attaching happens just below.
    View root = inflater.inflate(R.layout.activity_ai_photo_templates, parent, false);
    if (attachToParent) {
      // This call needs a non-null parent; with a null parent and attachToParent true it throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiPhotoTemplatesBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // The lookups run status_bar, iv_back, tv_title, rv_templates, iv_top; the first null jumps
    // past the return, and id still holds that view's id for the message.
    missingId: {
      id = R.id.status_bar;
      // Typed as a plain View, so the lookup accepts whatever view type carries this id.
      View statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.rv_templates;
      RecyclerView rvTemplates = ViewBindings.findChildViewById(rootView, id);
      if (rvTemplates == null) {
        break missingId;
      }

      id = R.id.iv_top;
      ImageView ivTop = ViewBindings.findChildViewById(rootView, id);
      if (ivTop == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout, after every lookup has
      // passed.
      return new AiPhotoTemplatesBinding((ConstraintLayout) rootView, statusBar, ivBack, tvTitle, rvTemplates, ivTop);
    }
    // Resolves the id to its name so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
