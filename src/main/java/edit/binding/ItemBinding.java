/*
 * Holds an item row's icon and title views, found once when the row is inflated, so a list adapter
 * can bind each position by setting fields directly.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import picture.editor.pictureeditor.pics.fx.R;

/** Binding for R.layout.item_choice. */
public final class ItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final ImageView iconView;
  @NonNull
  public final TextView titleView;

  private ItemBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.iconView = rootView.findViewById(R.id.icon_view);
    this.titleView = rootView.findViewById(R.id.title_view);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The cast assumes the item_choice root is a LinearLayout; a different root element fails here
    // with ClassCastException, not at first use.
    return new ItemBinding((LinearLayout) root);
  }
}
