/*
 * Binds the inflated layout_tool_ratio_list view: a LinearLayout root holding the RecyclerView
 * found under ratio_list_rv. inflate goes through bind. bind fails with a NullPointerException
 * naming ratio_list_rv when the list is missing, and otherwise builds a binding holding both
 * views.
 */
package viewbinding;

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
 * View binding of layout layout_tool_ratio_list, written as the build tools would generate it.
 */
public final class ToolRatioListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView ratioListRv;

  private ToolRatioListBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView ratioListRv) {
    this.rootView = rootView;
    this.ratioListRv = ratioListRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolRatioListBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached root; the caller must add it to a hierarchy itself, reaching it through
    // getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolRatioListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout params only. Attachment happens through addView, which requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_tool_ratio_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolRatioListBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    missingId: {
      id = R.id.ratio_list_rv;
      // The RecyclerView type comes from this declaration, so a view of another class under
      // ratio_list_rv fails with ClassCastException.
      RecyclerView ratioListRv = ViewBindings.findChildViewById(rootView, id);
      if (ratioListRv == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout at the layout's top.
      return new ToolRatioListBinding((LinearLayout) rootView, ratioListRv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
