/*
 * Gives typed access to an inflated item_ai_expand_proportion view: its FrameLayout root and the
 * NodePointProcessBar under proportion_bar. Both inflate overloads funnel into bind. bind returns
 * a binding only when that bar is found, and otherwise throws a NullPointerException carrying the
 * id's resource name.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.cydelor.edit.view.NodePointProcessBar;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout item_ai_expand_proportion, written as the build tools would generate it.
 */
public final class ItemAiExpandProportionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final NodePointProcessBar proportionBar;

  private ItemAiExpandProportionBinding(@NonNull FrameLayout rootView, @NonNull NodePointProcessBar proportionBar) {
    this.rootView = rootView;
    this.proportionBar = proportionBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiExpandProportionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiExpandProportionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is never passed on to the inflater. The root is added with addView
    // afterwards, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_ai_expand_proportion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiExpandProportionBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    missingId: {
      id = R.id.proportion_bar;
      // The assignment casts the found view to NodePointProcessBar, so the id must sit on a view
      // of that class or a subclass, or this throws ClassCastException.
      NodePointProcessBar proportionBar = ViewBindings.findChildViewById(rootView, id);
      if (proportionBar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout.
      return new ItemAiExpandProportionBinding((FrameLayout) rootView, proportionBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
