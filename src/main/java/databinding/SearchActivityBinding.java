/*
 * Binds the activity_search layout. inflate builds the tree from the layout resource and hands its
 * root to bind, which looks up eighteen child views by id in a fixed order and stores them, with
 * the root, in final public fields. The root LinearLayout doubles as layoutContent, so getRoot and
 * layoutContent return the same view. Lookup stops at the first missing id, and the exception
 * names that id's resource name, so a layout edit that drops or retypes a view fails when binding
 * rather than later at first use.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.cydelor.base.view.TagLayout;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_search, written as the build tools would generate it.
 */
public final class SearchActivityBinding implements ViewBinding {
  /**
   * Same object as layoutContent. It is kept private and exposed through getRoot, which the
   * ViewBinding interface declares.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Not looked up by id: bind stores the root view itself here.
   */
  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final View viewStatusBar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivClear;

  @NonNull
  public final TextView tvSearch;

  @NonNull
  public final LinearLayout layoutHistory;

  @NonNull
  public final ImageView ivDeleteHistory;

  @NonNull
  public final TagLayout tagHistory;

  @NonNull
  public final TextView tvNoResult;

  @NonNull
  public final LinearLayout layoutRecommend;

  @NonNull
  public final TextView tvRecommendTitle;

  @NonNull
  public final LinearLayout layoutRecommendFirst;

  @NonNull
  public final TextView tvRecommendFirst;

  @NonNull
  public final ImageView ivRecommendFirstTag;

  @NonNull
  public final LinearLayout layoutRecommendSecond;

  @NonNull
  public final TextView tvRecommendSecond;

  @NonNull
  public final ImageView ivRecommendSecondTag;

  @NonNull
  public final RecyclerView rvSearch;

  /**
   * Private, so every instance comes from bind, which has already checked each argument for null.
   */
  private SearchActivityBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout layoutContent, @NonNull View viewStatusBar, @NonNull ImageView ivBack, @NonNull EditText etSearch, @NonNull ImageView ivClear, @NonNull TextView tvSearch, @NonNull LinearLayout layoutHistory, @NonNull ImageView ivDeleteHistory, @NonNull TagLayout tagHistory, @NonNull TextView tvNoResult, @NonNull LinearLayout layoutRecommend, @NonNull TextView tvRecommendTitle, @NonNull LinearLayout layoutRecommendFirst, @NonNull TextView tvRecommendFirst, @NonNull ImageView ivRecommendFirstTag, @NonNull LinearLayout layoutRecommendSecond, @NonNull TextView tvRecommendSecond, @NonNull ImageView ivRecommendSecondTag, @NonNull RecyclerView rvSearch) {
    this.rootView = rootView;
    this.layoutContent = layoutContent;
    this.viewStatusBar = viewStatusBar;
    this.ivBack = ivBack;
    this.etSearch = etSearch;
    this.ivClear = ivClear;
    this.tvSearch = tvSearch;
    this.layoutHistory = layoutHistory;
    this.ivDeleteHistory = ivDeleteHistory;
    this.tagHistory = tagHistory;
    this.tvNoResult = tvNoResult;
    this.layoutRecommend = layoutRecommend;
    this.tvRecommendTitle = tvRecommendTitle;
    this.layoutRecommendFirst = layoutRecommendFirst;
    this.tvRecommendFirst = tvRecommendFirst;
    this.ivRecommendFirstTag = ivRecommendFirstTag;
    this.layoutRecommendSecond = layoutRecommendSecond;
    this.tvRecommendSecond = tvRecommendSecond;
    this.ivRecommendSecondTag = ivRecommendSecondTag;
    this.rvSearch = rvSearch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes have no container to resolve against, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is told not to attach even when attachToParent is true. The parent only
    // supplies layout params here, and the view is added by hand below, which then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchActivityBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Each lookup writes its id before searching, so any null breaks out with id holding exactly
    // the id that failed. For example, if et_search is absent, the two lookups before it have
    // succeeded, id equals R.id.et_search, and the message names that resource. Views found before
    // the failure are dropped.
    missingId: {
      id = R.id.view_status_bar;
      // findChildViewById searches below rootView, not rootView itself. Its result is cast to the
      // declared type at the assignment, so a view with the right id but the wrong class throws
      // ClassCastException instead of breaking out.
      View viewStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusBar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.iv_clear;
      ImageView ivClear = ViewBindings.findChildViewById(rootView, id);
      if (ivClear == null) {
        break missingId;
      }

      id = R.id.tv_search;
      TextView tvSearch = ViewBindings.findChildViewById(rootView, id);
      if (tvSearch == null) {
        break missingId;
      }

      id = R.id.layout_history;
      LinearLayout layoutHistory = ViewBindings.findChildViewById(rootView, id);
      if (layoutHistory == null) {
        break missingId;
      }

      id = R.id.iv_delete_history;
      ImageView ivDeleteHistory = ViewBindings.findChildViewById(rootView, id);
      if (ivDeleteHistory == null) {
        break missingId;
      }

      id = R.id.tag_history;
      TagLayout tagHistory = ViewBindings.findChildViewById(rootView, id);
      if (tagHistory == null) {
        break missingId;
      }

      id = R.id.tv_no_result;
      TextView tvNoResult = ViewBindings.findChildViewById(rootView, id);
      if (tvNoResult == null) {
        break missingId;
      }

      id = R.id.layout_recommend;
      LinearLayout layoutRecommend = ViewBindings.findChildViewById(rootView, id);
      if (layoutRecommend == null) {
        break missingId;
      }

      id = R.id.tv_recommend_title;
      TextView tvRecommendTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRecommendTitle == null) {
        break missingId;
      }

      id = R.id.layout_recommend_first;
      LinearLayout layoutRecommendFirst = ViewBindings.findChildViewById(rootView, id);
      if (layoutRecommendFirst == null) {
        break missingId;
      }

      id = R.id.tv_recommend_first;
      TextView tvRecommendFirst = ViewBindings.findChildViewById(rootView, id);
      if (tvRecommendFirst == null) {
        break missingId;
      }

      id = R.id.iv_recommend_first_tag;
      ImageView ivRecommendFirstTag = ViewBindings.findChildViewById(rootView, id);
      if (ivRecommendFirstTag == null) {
        break missingId;
      }

      id = R.id.layout_recommend_second;
      LinearLayout layoutRecommendSecond = ViewBindings.findChildViewById(rootView, id);
      if (layoutRecommendSecond == null) {
        break missingId;
      }

      id = R.id.tv_recommend_second;
      TextView tvRecommendSecond = ViewBindings.findChildViewById(rootView, id);
      if (tvRecommendSecond == null) {
        break missingId;
      }

      id = R.id.iv_recommend_second_tag;
      ImageView ivRecommendSecondTag = ViewBindings.findChildViewById(rootView, id);
      if (ivRecommendSecondTag == null) {
        break missingId;
      }

      id = R.id.rv_search;
      RecyclerView rvSearch = ViewBindings.findChildViewById(rootView, id);
      if (rvSearch == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. The root is passed for both rootView and
      // layoutContent, and the cast throws ClassCastException if the layout root is not a
      // LinearLayout.
      return new SearchActivityBinding((LinearLayout) rootView, (LinearLayout) rootView, viewStatusBar, ivBack, etSearch, ivClear, tvSearch, layoutHistory, ivDeleteHistory, tagHistory, tvNoResult, layoutRecommend, tvRecommendTitle, layoutRecommendFirst, tvRecommendFirst, ivRecommendFirstTag, layoutRecommendSecond, tvRecommendSecond, ivRecommendSecondTag, rvSearch);
    }
    // Reached only by a break. getResourceName turns the numeric id into its package:type/entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
