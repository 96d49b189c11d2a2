/*
 * Gives a photo cell typed access to its container, its thumbnail, its overlay icons and its two
 * text labels. inflate creates the cell and the private constructor resolves all eight children by
 * id in one pass. A list can then toggle these overlays for each item without searching the tree
 * again.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import picture.editor.pictureeditor.pics.fx.R;

/** Binding for R.layout.item_photo. */
public final class ItemPhotoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;
  @NonNull
  public final FrameLayout itemPicRoot;
  @NonNull
  public final ImageView photoItemNormalIcon;
  @NonNull
  public final TextView itemAeText;
  @NonNull
  public final ImageView itemPressedKuangIcon;
  @NonNull
  public final ImageView itemSelectedIcon;
  @NonNull
  public final TextView photoItemBottomDuration;
  @NonNull
  public final ImageView itemDotIcon;
  @NonNull
  public final ImageView itemEditableIcon;

  private ItemPhotoBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    // findViewById also matches the root itself, so if the root carries item_pic_root, this field
    // is the same FrameLayout as rootView.
    this.itemPicRoot = rootView.findViewById(R.id.item_pic_root);
    this.photoItemNormalIcon = rootView.findViewById(R.id.photo_item_normal_icon);
    this.itemAeText = rootView.findViewById(R.id.item_ae_text);
    this.itemPressedKuangIcon = rootView.findViewById(R.id.item_pressed_kuang_icon);
    this.itemSelectedIcon = rootView.findViewById(R.id.item_selected_icon);
    this.photoItemBottomDuration = rootView.findViewById(R.id.photo_item_bottom_duration);
    this.itemDotIcon = rootView.findViewById(R.id.item_dot_icon);
    this.itemEditableIcon = rootView.findViewById(R.id.item_editable_icon);
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated against parent for layout params but never attached automatically; the cell is
    // added only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ItemPhotoBinding((FrameLayout) root);
  }
}
