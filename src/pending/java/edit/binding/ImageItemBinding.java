/*
 * Binds a layout whose FrameLayout root must contain an AppCompatImageView under thumbnail_image,
 * exposing that view next to getRoot.
 */
package edit.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydelor.edit.EditResourceIds;

public final class ImageItemBinding implements ViewBinding {
   @NonNull
   private final FrameLayout rootView;
   @NonNull
   public final AppCompatImageView thumbnailImage;

   private ImageItemBinding(@NonNull FrameLayout rootView, @NonNull AppCompatImageView thumbnailImage) {
      this.rootView = rootView;
      this.thumbnailImage = thumbnailImage;
   }

   @Override
   @NonNull
   public FrameLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ImageItemBinding bind(@NonNull View rootView) {
      // If thumbnail_image is absent below the root, its resource name goes into the thrown
      // exception.
      int id = EditResourceIds.thumbnail_image;
      AppCompatImageView thumbnailImageView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImageView != null) {
         // The FrameLayout cast runs only after the child is found, so a root of another type
         // throws ClassCastException rather than the missing-view error.
         return new ImageItemBinding((FrameLayout) rootView, thumbnailImageView);
      }

      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
