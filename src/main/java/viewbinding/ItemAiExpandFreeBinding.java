/*
 * Wraps an inflated item_ai_expand_free view, a FrameLayout root with one RecyclerView child, and
 * exposes both with their types. inflate calls bind, which looks up free_list under the root and
 * throws a NullPointerException naming the id when it is absent.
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
import androidx.recyclerview.widget.RecyclerView;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout item_ai_expand_free, written as the build tools would generate it.
 */
public final class ItemAiExpandFreeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView freeList;

  private ItemAiExpandFreeBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView freeList) {
    this.rootView = rootView;
    this.freeList = freeList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiExpandFreeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiExpandFreeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates against the parent only for its layout params. attachToParent true needs a non-null
    // parent because addView does the attaching.
    View root = inflater.inflate(R.layout.item_ai_expand_free, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiExpandFreeBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    missingId: {
      id = R.id.free_list;
      // findChildViewById is generic, so the RecyclerView type comes from this declaration; a view
      // of another class under free_list fails with ClassCastException.
      RecyclerView freeList = ViewBindings.findChildViewById(rootView, id);
      if (freeList == null) {
        break missingId;
      }

      // Casting the root assumes item_ai_expand_free has a FrameLayout at its top; a different
      // root type throws ClassCastException.
      return new ItemAiExpandFreeBinding((FrameLayout) rootView, freeList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
