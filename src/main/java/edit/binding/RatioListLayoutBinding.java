/*
 * Binds a layout made of a template thumbnail and a ratio RecyclerView. inflate builds the tree
 * and delegates to bind, which finds the included thumbnail, wraps it in its own binding and then
 * finds the list. The first child not found stops the search, and its resource name goes into a
 * NullPointerException.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout layout_ratio_list, written as the build tools would generate it.
 */
public final class RatioListLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AiPhotoTemplateThumbBinding templateItem;

  @NonNull
  public final RecyclerView ratioListRv;

  private RatioListLayoutBinding(@NonNull LinearLayout rootView, @NonNull AiPhotoTemplateThumbBinding templateItem, @NonNull RecyclerView ratioListRv) {
    this.rootView = rootView;
    this.templateItem = templateItem;
    this.ratioListRv = ratioListRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RatioListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RatioListLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_ratio_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RatioListLayoutBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // A break skips the constructor and falls through to the throw below, so the constructor runs
    // only when both lookups succeed.
    missingId: {
      id = R.id.template_item;
      View templateItemView = ViewBindings.findChildViewById(rootView, id);
      if (templateItemView == null) {
        break missingId;
      }
      // The found view becomes a nested binding, so callers reach the thumbnail's children through
      // templateItem rather than through a bare View.
      AiPhotoTemplateThumbBinding templateItem = AiPhotoTemplateThumbBinding.bind(templateItemView);

      id = R.id.ratio_list_rv;
      RecyclerView ratioListRv = ViewBindings.findChildViewById(rootView, id);
      if (ratioListRv == null) {
        break missingId;
      }

      return new RatioListLayoutBinding((LinearLayout) rootView, templateItem, ratioListRv);
    }
    // Turns the failed int id into its full resource name, so a missing list is reported by the
    // name ratio_list_rv rather than by a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
