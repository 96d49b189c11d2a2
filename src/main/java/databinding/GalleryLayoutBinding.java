/*
 * Gives typed access to the gallery_layout layout: a root FrameLayout with a recent row and its
 * RecyclerView, a tab layout with a single-tab label, a ViewPager2, an add-more button and three
 * included layouts. bind resolves the plain views by id. For each include, it finds the include's
 * root by the include id and passes that root to the included layout's own binding class, so the
 * result nests FolderLayoutBinding, PhotoLayoutBinding and TopLayoutBinding objects. Lookups run
 * in a fixed order, and the first failure, here or inside a nested bind, aborts the whole binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;
import com.melnetor.gallery.widget.GalleryTabLayout;
import databinding.FolderLayoutBinding;
import databinding.PhotoLayoutBinding;
import databinding.TopLayoutBinding;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout gallery_layout, written as the build tools would generate it.
 */
public final class GalleryLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView addMorePhoto;

  /**
   * Bound from the include's root, so its fields reach views inside the included folder panel
   * rather than views of this layout.
   */
  @NonNull
  public final FolderLayoutBinding includeLayoutGalleryFolder;

  @NonNull
  public final PhotoLayoutBinding includeLayoutGalleryPhotos;

  @NonNull
  public final TopLayoutBinding includeLayoutGalleryTop;

  @NonNull
  public final LinearLayout layoutFaceTab;

  @NonNull
  public final LinearLayout layoutRecent;

  @NonNull
  public final RecyclerView recentRecyclerview;

  /**
   * Bound from id face_tab_layout; the field name does not match that id, and error messages use
   * the id.
   */
  @NonNull
  public final GalleryTabLayout tabLayout;

  @NonNull
  public final TextView tvSingleTab;

  /**
   * Bound from id face_view_pager, not from an id named after the field.
   */
  @NonNull
  public final ViewPager2 viewPager;

  private GalleryLayoutBinding(@NonNull FrameLayout rootView, @NonNull TextView addMorePhoto, @NonNull FolderLayoutBinding includeLayoutGalleryFolder, @NonNull PhotoLayoutBinding includeLayoutGalleryPhotos, @NonNull TopLayoutBinding includeLayoutGalleryTop, @NonNull LinearLayout layoutFaceTab, @NonNull LinearLayout layoutRecent, @NonNull RecyclerView recentRecyclerview, @NonNull GalleryTabLayout tabLayout, @NonNull TextView tvSingleTab, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.addMorePhoto = addMorePhoto;
    this.includeLayoutGalleryFolder = includeLayoutGalleryFolder;
    this.includeLayoutGalleryPhotos = includeLayoutGalleryPhotos;
    this.includeLayoutGalleryTop = includeLayoutGalleryTop;
    this.layoutFaceTab = layoutFaceTab;
    this.layoutRecent = layoutRecent;
    this.recentRecyclerview = recentRecyclerview;
    this.tabLayout = tabLayout;
    this.tvSingleTab = tvSingleTab;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Here parent only supplies layout params; attaching is done below and then needs a non-null
    // parent. Inflation also expands the three includes, whose roots bind expects to find.
    View root = inflater.inflate(R.layout.gallery_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryLayoutBinding bind(@NonNull View rootView) {
    // Checked first; lookups then follow the order of the fields, so the earliest missing id is
    // the one reported.
    TextView addMorePhoto = ViewBindings.findChildViewById(rootView, R.id.add_more_photo);
    if (addMorePhoto == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.add_more_photo));
    }
    // The include's id is looked up as a plain View, because its type is fixed by the included
    // layout, and only then is it bound by that layout's binding.
    View includeLayoutGalleryFolderView = ViewBindings.findChildViewById(rootView, R.id.include_layout_gallery_folder);
    if (includeLayoutGalleryFolderView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.include_layout_gallery_folder));
    }
    // FolderLayoutBinding.bind casts this view to FrameLayout and requires folder_background and
    // folder_list within it; a failure there throws, naming that inner id, before any later check
    // here runs.
    FolderLayoutBinding includeLayoutGalleryFolder = FolderLayoutBinding.bind(includeLayoutGalleryFolderView);
    View includeLayoutGalleryPhotosView = ViewBindings.findChildViewById(rootView, R.id.include_layout_gallery_photos);
    if (includeLayoutGalleryPhotosView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.include_layout_gallery_photos));
    }
    // The photos include's root is handed to PhotoLayoutBinding.bind the same way, and nothing
    // here catches what that call throws.
    PhotoLayoutBinding includeLayoutGalleryPhotos = PhotoLayoutBinding.bind(includeLayoutGalleryPhotosView);
    View includeLayoutGalleryTopView = ViewBindings.findChildViewById(rootView, R.id.include_layout_gallery_top);
    if (includeLayoutGalleryTopView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.include_layout_gallery_top));
    }
    TopLayoutBinding includeLayoutGalleryTop = TopLayoutBinding.bind(includeLayoutGalleryTopView);
    LinearLayout layoutFaceTab = ViewBindings.findChildViewById(rootView, R.id.layout_face_tab);
    if (layoutFaceTab == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.layout_face_tab));
    }
    LinearLayout layoutRecent = ViewBindings.findChildViewById(rootView, R.id.layout_recent);
    if (layoutRecent == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.layout_recent));
    }
    RecyclerView recentRecyclerview = ViewBindings.findChildViewById(rootView, R.id.recent_recyclerview);
    if (recentRecyclerview == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.recent_recyclerview));
    }
    // Found by face_tab_layout and cast to GalleryTabLayout through the generic lookup, so a view
    // of another class with this id throws ClassCastException.
    GalleryTabLayout tabLayout = ViewBindings.findChildViewById(rootView, R.id.face_tab_layout);
    if (tabLayout == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.face_tab_layout));
    }
    TextView tvSingleTab = ViewBindings.findChildViewById(rootView, R.id.tv_single_tab);
    if (tvSingleTab == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_single_tab));
    }
    ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, R.id.face_view_pager);
    if (viewPager == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.face_view_pager));
    }
    // Reached only when every lookup and nested bind succeeded; the root must be a FrameLayout.
    return new GalleryLayoutBinding((FrameLayout) rootView, addMorePhoto, includeLayoutGalleryFolder, includeLayoutGalleryPhotos, includeLayoutGalleryTop, layoutFaceTab, layoutRecent, recentRecyclerview, tabLayout, tvSingleTab, viewPager);
  }
}
