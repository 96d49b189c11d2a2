/*
 * Filter-editing panel for the photo editor. It shows a full-screen filter preview
 * (customFilterView) above a bottom panel that holds a filter list and a strength seek bar. A
 * filter can be chosen by tapping the list, by swiping on the touch overlay, or by restoring the
 * saved index. Each path updates currentFilter, strength, the preview, the name hint and the seek
 * bar. A 1x1 FilterRenderView renders list thumbnails and tells the adapter when a thumbnail or
 * the render environment is ready. On confirm, the filter's lock status decides whether to save at
 * once or ask for a purchase first. Saving renders the preview into a full-size bitmap and hands
 * it to the engine.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.base.RecyclerViewHelper;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceItem;
import com.cydelor.advanceditor.editbase.base.ResourceShopListener;
import com.cydelor.advanceditor.editbase.base.ResourceListener;
import com.cydelor.advanceditor.editbase.base.ResourceStatistics;
import com.cydelor.advanceditor.editbase.EditorConfig;
import com.cydelor.advanceditor.editbase.filter.FilterEngine;
import com.cydelor.advanceditor.editbase.filter.FilterManager;
import com.cydelor.advanceditor.editbase.filter.FilterRenderView;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.advanceditor.editbase.event.EventLogger;
import com.cydelor.advanceditor.editbase.resource.shop.listener.ShopResourceListener;
import com.cydelor.advanceditor.editbase.resource.shop.loader.StampCategoryLoader;
import com.cydelor.advanceditor.editbase.resource.shop.path.ResourcePathResolver;
import imaging.BitmapUtils;
import com.cydelor.advanceditor.editbase.util.DimenUtil;
import com.cydelor.advanceditor.editbase.util.ResourceLockUtil;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.filter.FilterEditListView;
import com.cydelor.advanceditor.photoedit.filter.FilterListAdapterDataSource;
import com.cydelor.advanceditor.photoedit.filter.RotateImageTextView;
import com.cydelor.advanceditor.photoedit.filter.ShopEntryItem;
import com.cydelor.advanceditor.photoedit.filter.TouchControlView;
import com.cydelor.common.eventcollector.EventCollector;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.render.callback.RenderCompleteCallback;
import com.cydelor.render.view.RenderViewBase;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class is its own seek bar listener, registered in initViews. The bar's 0..100 progress maps
 * to a filter strength of 0.0..1.0.
 */
public class EditorViewFilter extends PhotoEditorViewBase implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Stays null until initFilterList runs, so callbacks that can fire early (thumbnail render
	 * finish, render environment ready, setResourceListener) check it for null first.
	 */
	public FilterListAdapterDataSource filterAdapter = null;
	public FilterEditListView filterEditListView;

	private static final String dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
	private static final String CAMERA_TEMP_FILE = dcimDir + "/Camera/editor_filter_temp.jpg";

	private CustomFilterView customFilterView = null;
	private TouchControlView touchControlView = null;

	private FilterRenderView filterRenderView;
	private Filter currentFilter = null;
	private List<Filter> filterList = null;

	private AppConfig editBaseManager = AppConfig.getInstance();

	private Bitmap previewBitmap;

	/**
	 * Holds at most one deferred save. It is set when a purchase is confirmed before the preview
	 * renderer is prepared, and the render-prepared callback runs it once and clears it.
	 */
	private Runnable pendingRunnable = null;

	/**
	 * English name of a locked filter whose save is in progress, reported by
	 * getUsedPurchaseResourceInfoList. Each confirm click resets it to null.
	 */
	private String pendingPurchaseName = null;

	protected RelativeLayout progressLayout;
	protected RotateImageTextView addHintView;

	private TextView subscribeBanner = null;

	/**
	 * Lock status returned by ResourceStatistics.resolveState for the filter in
	 * pendingPurchaseName, stored as the shop type of the reported ResourceInfo.
	 */
	private int shopType;

	/**
	 * new Handler() binds to the Looper of the thread that constructs this view, so the hint show
	 * and hide calls run on that thread.
	 */
	protected Handler handler = new Handler();

	/**
	 * Hides the filter-name hint. showHint posts it 1000 ms after each call and removes any
	 * earlier post first, so quick reselection restarts the timer.
	 */
	private Runnable hideHintRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			addHintView.setVisibility(View.GONE);
			Animation animation = new AlphaAnimation(1, 0);
			animation.setDuration(500);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(animation);
			animationSet.setFillEnabled(true);
			addHintView.startAnimation(animationSet);
		}
	};

	/**
	 * Starts at 0.7. It is replaced by the filter's getPercent() on every selection and by the
	 * seek bar when the user releases it. setOriginal(false) reapplies it.
	 */
	private float strength = 0.7f;

	public EditorViewFilter(Context context, EditorHost host, List<Filter> filterList)
	{
		// 4 is the same category value this class passes to ResourceStatistics.resolveState,
		// openResource, the shop loader and ResourceInfo.
		super(context, host, 4);
		this.filterList = filterList;
		initViews();
	}

	/**
	 * Layout-inflation constructor: filterList stays null, and that null is passed into the
	 * adapter.
	 */
	public EditorViewFilter(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	private void initPreviewViews()
	{
		customFilterView = new CustomFilterView(context);
		customFilterView.setRenderCallback(new RenderViewBase.RenderPreparedCallback() {
			@Override
			public void onRenderPrepared() {
				// The field is cleared before the runnable runs, so a prepared callback that fires
				// again cannot repeat the same deferred save.
				Runnable runnable = pendingRunnable;
				pendingRunnable = null;

				if (runnable != null) {
					runnable.run();
				}
			}
		});

		// The preview sits at child index 0, above the bottom panel. It stays hidden until
		// showPanels or onPostSetup makes it visible.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
		customFilterView.setVisibility(GONE);
		addView(customFilterView, 0, params);

		// The touch overlay takes child index 1 and ends 30 dp above the bottom panel, so it does
		// not cover the panel's top edge.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
		params.bottomMargin = DimenUtil.dpToPx(context, 30);
		touchControlView = new TouchControlView(context);

		// Listener
		touchControlView.setTouchControlListener(new TouchControlView.TouchControlListener() {
			@Override
			public void onTap()
			{
			}

			@Override
			public void onPress()
			{

			}

			@Override
			public void onSwipe(int direct)
			{
				// Adds the swipe direction to the selected index. Example: selected 0 with a swipe
				// of -1 gives -1, which selectFilter wraps to the last filter because the
				// direction is negative.
				int currentIndex = filterAdapter.getSelectedIndex();
				currentIndex += direct;
				// The direction is reduced to +1 or -1 so that selectFilter's wrap rule matches
				// the swipe.
				selectFilter(currentIndex, direct > 0 ? 1 : -1);
			}
		});

		addView(touchControlView, 1, params);

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflating with attachToRoot true adds the hint layout to this view. progressLayout and
		// addHintView can only be found after this call.
		layoutInflater.inflate(R.layout.adedit_layout_filter_hintview, this, true);
		progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		addHintView = (RotateImageTextView) findViewById(R.id.add_hint_view);
	}

	private void initSubscribeBanner()
	{
		// Called from setResourceListener, so the click handler and the first visibility update
		// both see the listener that was just set.
		subscribeBanner = findViewById(R.id.tv_subscribe_banner);
		subscribeBanner.setClickable(true);
		subscribeBanner.setFocusable(true);
		subscribeBanner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(resourceListener != null){
					resourceListener.openSubscribe();
				}
			}
		});

		// Skips the update when no filter has been selected yet.
		if(resourceListener != null && currentFilter != null){
			updateBannerVisibility(currentFilter);
		}
	}

	/**
	 * Only ever hides the banner and never shows it. It keeps its current visibility only when
	 * permission 2 is granted, the filter is not unlocked, and the lock status is 3. Every other
	 * case sets it to GONE.
	 */
	private void updateBannerVisibility(Filter filter)
	{
		int lockStatus = ResourceStatistics.resolveState(4, FilterManager.getFilterType(filter));
		if(resourceListener.checkPermission(editMode, 2)){

			if(ResourceLockUtil.isUnlocked(context, filter.getEnglishName())){
				subscribeBanner.setVisibility(GONE);
			}
			else{
				if(lockStatus != 3){
					subscribeBanner.setVisibility(GONE);
				}
			}

		}
		else{
			subscribeBanner.setVisibility(GONE);
		}

	}

	/**
	 * Uses the localized name when EditorConfig has a language, otherwise the default name.
	 */
	private String getFilterName(Filter filter)
	{
		if(EditorConfig.getInstance().getLanguage()!=null)
			return filter.getName(EditorConfig.getInstance().getLanguage());
		else
			return filter.getName();
	}

	/**
	 * Builds the adapter with listeners for the store entry, reload, download and selection
	 * events. It then gives the list view the adapter's resource items and filters, and keeps them
	 * in sync through a resource-change listener.
	 */
	private void initFilterList()
	{
		String newFilter = getNewFilterNameList();

		FilterListAdapterDataSource adapterDataSource = filterAdapter = new FilterListAdapterDataSource((Activity) context, newFilter,
				new FilterListAdapterDataSource.AdapterListener() {
					@Override
					public void onStoreEntryClick()
					{
						EventLogger.logEvent(context, "filterlist_storeentry_click", "from", "editorpage");
						if (resourceListener != null && resourceListener.checkPermission(editMode, 3)) {
							resourceListener.openResource(4);
						}
					}

					@Override
					public void onReloadRequested() {
						filterEditListView.refreshList();
					}

					@Override
					public void onDownloadRequested(ShopEntryItem info) {
						// Loads shop packages for category 4, skips packages whose resolved status
						// is 2, and adds the rest to the adapter.
						StampCategoryLoader loader = new StampCategoryLoader((Activity) context);
						loader.setLoadCallback(new ShopResourceListener() {
							@Override
							public void onPackagesLoaded(final List<ShopResourcePackageV2> loadedPackages, final int shopType) {
								if (loadedPackages == null || loadedPackages.isEmpty()) {
									return;
								}

								// Packages of any other shop type are ignored.
								if( shopType != 4) return;
								final List<ResourceInfo> resources = new ArrayList<>();
								for(ShopResourcePackageV2 pkg : loadedPackages)
								{
									int status = ResourcePathResolver.getStatus(context, pkg);
									if(status==2)
										continue;
									resources.add(pkg.getResourceInfo());
								}
								// If the adapter does not exist yet, the add is retried once after
								// 300 ms and dropped if the adapter is still null.
								if (filterAdapter == null) {
									postDelayed(new Runnable() {
										@Override
										public void run() {
											if (filterAdapter != null) {
												filterAdapter.addResourcePackages(resources, shopType);
											}
										}
									}, 300);
								} else {
									filterAdapter.addResourcePackages(resources, shopType);
								}
							}
						});
						loader.load(4);
					}

					@Override
					public void onFilterSelected(int pos, Filter filter) {
						// Like selectFilter, this updates the index, strength, preview, hint and
						// seek bar. It also updates the banner, highlights the row in the list
						// view and logs a selection event, but it does not call setSelectedIndex
						// on the adapter.
						editBaseManager.currentFilterIndex = pos;
						strength = filter.getPercent();
						customFilterView.setFilterAndStrength(filter, strength);
						showHint(getFilterName(filter), 30);

						currentFilter = filter;
						updateBannerVisibility(filter);
						setFilterSeekView(strength);

						// Highlighting is skipped when the list view has no RecyclerView.
						RecyclerView recyclerView = filterEditListView.getmRecyclerView();
						if(recyclerView != null)
						{
							filterEditListView.highlightFilter(pos, filter);
						}

						// Statistic event
						Map<String, String> map = new HashMap<>();
						map.put("filter_name", filter.getName());
						EventCollector.onEvent(context, "camera_select_filter", map);

					}

					@Override
					public void downloadResourcePage(ResourceInfo info, ResourceShopListener listener)
					{
						if (resourceListener != null) {
							resourceListener.downloadResourcePage(info, listener);
						}
					}
				}, 1000, filterList, filterEditListView);

		filterEditListView.setAdapter(adapterDataSource);
		filterEditListView.setFilters(filterAdapter.getResourceItems(), filterAdapter.getFilters());
		filterAdapter.setResourceChangeListener(new FilterListAdapterDataSource.ResourceChangeListener() {
			@Override
			public void onResourcesChanged(final List<ResourceItem> resourceItems, final List<Filter> filters) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						filterEditListView.setFilters(resourceItems, filters);
					}
				});
			}
		});
	}

	/**
	 * Exact string match on three roots. setFilterSeekView hides the strength bar for these
	 * filters.
	 */
	private boolean isBlingFilter(String root)
	{
		if ("filters/bling/Gold".equals(root) || "filters/bling/Multi".equals(root) || "filters/bling/Origin".equals(root)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the source bitmap in the preview and gives FilterEngine a copy scaled to a 60 dp
	 * square for thumbnails.
	 */
	private void loadPreviewImage()
	{
		previewBitmap = this.engine.getSourceImage().getBitmap();
		customFilterView.setImage(previewBitmap);
		int size = DensityUtil.dp2px(getContext(), 60);

		FilterEngine.getInstance().setPreviewBitmap(
				BitmapUtils.scaleBitmap(previewBitmap, size, size));
	}

	/**
	 * Reads key "newFilterNameList" from the private preferences file "isFilterUnlocked". Returns
	 * "" when the key is absent.
	 */
	private String getNewFilterNameList()
	{
		final String SP_FILTER_UNLOCK_INFO = "isFilterUnlocked";
		final String SP_LOG_FILTER_ = "newFilterNameList";
		SharedPreferences sp;
		sp = getContext().getSharedPreferences(SP_FILTER_UNLOCK_INFO, Context.MODE_PRIVATE);
		String newFilterList = sp.getString(SP_LOG_FILTER_, "");
		return newFilterList;
	}

	/**
	 * Example cases: a no-effect filter hides both the bar and the original button. A bling filter
	 * shows the original button but hides the bar. Other filters show both, with progress set to
	 * (int)(strength*100), so 0.7 gives 70 and 0.555 truncates to 55.
	 */
	private void setFilterSeekView(float strength)
	{
		boolean isOriginalFilter = FilterManager.isNoEffect(currentFilter);
		if (isOriginalFilter) {
			filterSeekLayout.setVisibility(View.GONE);
			originalButton.setVisibility(View.GONE);
			originalButton.setEnabled(false);
		} else {
			filterSeekLayout.setVisibility(View.VISIBLE);
			// setProgress on a SeekBar also triggers onProgressChanged, so selecting a filter
			// updates the preview strength and briefly shows the percent label.
			filterSeekBar.setProgress((int) (strength * 100));
			originalButton.setVisibility(View.VISIBLE);
			originalButton.setBackgroundResource(R.drawable.adedit_resume_btn_select);
			originalButton.setEnabled(true);
		}
		// This block runs after the first one and overrides the bar's visibility for bling
		// filters.
		if (currentFilter != null && isBlingFilter(currentFilter.mRoot)) {
			filterSeekLayout.setVisibility(View.GONE);
		} else if (!isOriginalFilter) {
			filterSeekLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Order matters. The bottom layout must be inflated before adjustLayout and before
	 * findViewById of the list. initFilterList creates filterAdapter, which selectFilter uses.
	 */
	private void initViews()
	{
		// Basic part
		setTitle(R.string.adedit_edt_lbl_facetrim); // title

		// inflate panel content
		inflate(getContext(), R.layout.adedit_editor_panel_filter_bottom, bottomPanel);
		// adjustLayout reads bottomPanel's children, so it has to follow the inflate above.
		adjustLayout();

		// The thumbnail renderer is added at 1x1 px at index 0, so it is present in the hierarchy
		// but takes no visible space.
		filterRenderView = new FilterRenderView(getContext());
		filterRenderView.setOnRenderFinishListener(new FilterEngine.OnRenderFinishListener() {
			@Override
			public void onRenderFinish(ImageView buttonView, String path, int index, Bitmap result) {
				Log.d("EditorViewFilter", "trace::on " + index + " available.");
				RecyclerView.Adapter adapter = filterAdapter;
				if(adapter != null)
				{
					// Refreshes only the list item whose thumbnail just finished rendering.
					adapter.notifyItemChanged(index);
				}
			}
		});

		filterRenderView.setOnRenderEnvAvailable(new FilterEngine.OnRenderEnvAvailableListener() {
			@Override
			public void onRenderEnvAvailable() {
				// Once the render environment is ready, the whole list is refreshed. The refresh
				// is posted through RecyclerViewHelper onto the RecyclerView.
				final RecyclerView recyclerView = filterEditListView.getmRecyclerView();
				RecyclerViewHelper.postSafely(recyclerView, new Runnable() {
					@Override
					public void run() {
						final FilterListAdapterDataSource adapter = filterAdapter;
						if(adapter == null) return;
						Log.d("EditorViewFilter", "trace::on Env available. state="+adapter.getState());
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		LayoutParams params = new LayoutParams(1, 1);
		addView(filterRenderView, 0, params);
		Log.d("EditorViewFilter", "trace::add view.");

		// filter list
		filterEditListView = (FilterEditListView) findViewById(R.id.filter_recyclerView_view);
		// setLayoutDirection exists only from API 17. Forcing LTR keeps the list in left-to-right
		// order under RTL locales.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			filterEditListView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}

		displayView.setEnableScaled(false);
		bindButtons();
		initFilterList();
		// initPreviewViews must run before selectFilter below, because selectFilter and showHint use
		// customFilterView, addHintView and progressLayout, which are created there.
		initPreviewViews();

		// Restore the previously selected filter
		AppConfig config = AppConfig.getInstance();
		// Restores the last saved index. selectFilter wraps it only along the given direction:
		// with 10 filters, a saved 12 with direction 1 becomes 0.
		int selected = com.cydelor.shared.app.prefs.AppSettings.getSettings(config.appContext).getLastFilterIndex();
		selectFilter(selected, 1);

		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("category", "filter");
		paramsMap.put("type", "local");
		// currentFilter was set by selectFilter just above, so this log runs after the restore.
		paramsMap.put("filter", currentFilter.getEnglishName());
		EventCollector.onEvent(context, "editpage_resource_click", paramsMap);

		// A max of 100 lets progress be read directly as a percent of strength.
		filterSeekBar.setMax(100);
		filterSeekBar.setOnSeekBarChangeListener(this);

		// If an edit result already exists, the preview image loads now. Otherwise onPostSetup
		// loads it.
		if (hasEditResult()) {
			loadPreviewImage();
		}

		// Paired with the unregister at the start of hidePanels.
		EventBus.getDefault().register(filterAdapter);
	}

	@Override
	public void onShow()
	{
		super.onShow();
		if (filterRenderView != null) {
			// Starts thumbnail rendering when the panel is shown. pauseDisplay and resumeDisplay
			// pause and resume it along with the preview.
			filterRenderView.start();
		}
	}

	@Override
	public void pauseDisplay()
	{
		super.pauseDisplay();
		if (customFilterView != null) {
			customFilterView.reset();
		}
		if (filterRenderView != null) {
			filterRenderView.pause();
		}
	}

	@Override
	public void resumeDisplay()
	{
		super.resumeDisplay();
		if (customFilterView != null) {
			customFilterView.resumeRender();
		}
		if (filterRenderView != null) {
			filterRenderView.resume();
		}
	}

	@Override
	public void prepareEdit()
	{
		// Renders the preview at the source image's full size into a new ARGB_8888 bitmap.
		final Bitmap bmp = this.engine.getSourceImage().getBitmap();
		final Bitmap resultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

		customFilterView.renderToBitmap(resultBitmap, new RenderCompleteCallback() {
			@Override
			public void onRenderComplete(boolean success) {
				if (success) {
					// On success, the engine receives the rendered bitmap, the filter stack's base
					// is set to the unfiltered source, and the session records the filter's
					// English name.
					if (EditorViewFilter.this.engine != null && resultBitmap != null) {
						EditorViewFilter.this.engine.setResultBitmap(resultBitmap);
						EditorViewFilter.this.engine.getSession().getFilterStack().setBaseBitmap(
								EditorViewFilter.this.engine.getSourceImage().getBitmap());
						EditorViewFilter.this.engine.getSession().filterName = currentFilter.getEnglishName();
					}
				}
				// applyEdit runs even when rendering fails, so the edit flow still completes, just
				// without storing a result.
				applyEdit();
			}
		});
	}

	@Override
	public void showPanels()
	{
		Log.e("EditorDebug",
				"mFilterEditRecyclerAdapter == null : " + (filterAdapter == null));

		// Posted so that panel heights are measured before being used as slide distances. The top
		// panel slides down from -height and the bottom panel up from +height, both over 300 ms.
		post(new Runnable() {
			@Override
			public void run()
			{
				// animation: top panel
				Animation animation = new TranslateAnimation(0, 0, -topPanel.getHeight(), 0);
				animation.setDuration(300);
				topPanel.startAnimation(animation);

				// animation: bottom panel
				animation = new TranslateAnimation(0, 0, bottomPanel.getHeight(), 0);
				animation.setDuration(300);
				bottomPanel.startAnimation(animation);

				// The seek layout shares the bottom panel's slide, but only if it is visible.
				if (filterSeekLayout.getVisibility() == View.VISIBLE) {
					filterSeekLayout.startAnimation(animation);
				}

				// animation:overlay panel
				animation = new AlphaAnimation(0, 1);
				animation.setDuration(300);
				overlayPanel.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						post(new Runnable() {
							@Override
							public void run()
							{

								topPanel.setVisibility(View.VISIBLE);
								bottomPanel.setVisibility(View.VISIBLE);
								customFilterView.setVisibility(View.VISIBLE);
								displayView.setVisibility(View.GONE);
								Animation animation = new AlphaAnimation(1, 0.99f);
								animation.setDuration(600);
								displayView.startAnimation(animation);
							}
						});
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}
				});

				filterSeekBar.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void hidePanels(final Animation.AnimationListener listener)
	{
		// Unregisters the adapter from EventBus before the panels animate away, matching the
		// register at the end of initViews.
		EventBus.getDefault().unregister(filterAdapter);
		post(new Runnable() {
			@Override
			public void run()
			{
				// Swaps the preview back to displayView, then slides the top panel up and the
				// bottom panel down over 300 ms.
				customFilterView.setVisibility(View.GONE);
				displayView.setVisibility(View.VISIBLE);

				Animation animation = new TranslateAnimation(0, 0, 0, -topPanel.getHeight());

				animation.setDuration(300);
				topPanel.startAnimation(animation);

				// animation: bottom panel
				animation = new TranslateAnimation(0, 0, 0, bottomPanel.getHeight());
				animation.setDuration(300);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{

					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// The seek layout is hidden only once the bottom slide has ended.
						filterSeekLayout.setVisibility(View.GONE);

					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}
				});
				bottomPanel.startAnimation(animation);

				// filter seekbar
				if (filterSeekLayout.getVisibility() == View.VISIBLE) {
					filterSeekLayout.startAnimation(animation);
				}

				displayView.clear();

				// animation: overlay pannel
				animation = new AlphaAnimation(1, 0);
				animation.setDuration(300);
				overlayPanel.startAnimation(animation);

				// The caller's listener is attached to the overlay fade-out, so it fires when that
				// 300 ms fade ends.
				if (listener != null) {
					animation.setAnimationListener(listener);
				}
			}
		});
	}

	@Override
	protected void bindButtons()
	{
		// cancel button
		findViewById(R.id.editor_button_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Cancel passes -1 to handleCancel.
				handleCancel(-1);
			}
		});

		// finish button
		findViewById(R.id.editor_button_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Reset on every confirm, so a previous pending purchase is never reported for a
				// new save.
				pendingPurchaseName = null;
				// Uses the filter the preview currently holds. If there is none, confirm does
				// nothing.
				final Filter filter = customFilterView.getFilter();
				if (filter == null) {
					return;
				}
				Map<String, String> paramsMap = new HashMap<>();
				paramsMap.put("category", EventLogger.getCategory(4));
				paramsMap.put("filter", filter.getParentName()+"_"+filter.getEnglishName());
				EventCollector.onEvent(context, "editpage_resource_save", paramsMap);

				int lockStatus = ResourceStatistics.resolveState(4, FilterManager.getFilterType(filter));
				// Status 0 saves directly. Any other status first records the filter name and
				// status for getUsedPurchaseResourceInfoList, as long as a resource listener
				// exists.
				if(lockStatus != 0)
				{
					if(resourceListener != null)
					{
						pendingPurchaseName = filter.getEnglishName();
						shopType = lockStatus;
						ConfirmCallback callback = new ConfirmCallback()
						{
							@Override
							public void onConfirm(boolean success)
							{
								// The callback saves only when the purchase succeeded. Otherwise
								// nothing is saved.
								if (success) {
									// If the render view is not ready yet, the save is deferred to
									// onRenderReady in initPreviewViews. A later confirm replaces any
									// earlier deferred save.
									if (customFilterView.isPrepared()) {
										prepareEdit();
									} else {
										pendingRunnable = new Runnable()
										{
											@Override
											public void run()
											{
												prepareEdit();
											}
										};
									}
								}
							}
						};

						// Only status 3 with permission 2 goes through requestPurchase. Every
						// other status and permission combination calls prepareEdit directly.
						if (lockStatus == 2 &&
								resourceListener.checkPermission(editMode, 2))
						{
							prepareEdit();
						}
						else if (lockStatus == 3 &&
								resourceListener.checkPermission(editMode, 2))
						{
							resourceListener.requestPurchase(false, callback);
						}
						else if (lockStatus == 1 &&
								resourceListener.checkPermission(editMode, 1))
						{
							prepareEdit();
						}
						else{
							prepareEdit();
						}
					}
					else
					{
						prepareEdit();
					}

				} else {
					prepareEdit();
				}

			}
		});
	}

	@Override
	protected void onPostSetup()
	{
		// Loads the preview and shows the panel content. displayView is hidden 300 ms later
		// instead of immediately.
		loadPreviewImage();
		bottomPanel.setVisibility(VISIBLE);
		customFilterView.setVisibility(VISIBLE);

		filterSeekBar.setVisibility(VISIBLE);

		postDelayed(new Runnable() {
			@Override
			public void run()
			{
				displayView.setVisibility(View.GONE);
			}
		}, 300);
	}

	@Override
	protected void adjustLayout()
	{
		// The bottom panel is 132 dp, split into an 84 dp list area and a 48 dp row (84 + 48 =
		// 132).
		bottomPanel.getLayoutParams().height = DensityUtil.dp2px(context, 132);
		try {
			// 调整listView的高度
			ViewGroup group = (ViewGroup) bottomPanel.getChildAt(0);
			group.getChildAt(0).getLayoutParams().height = DensityUtil.dp2px(context, 84);
			group.getChildAt(1).getLayoutParams().height = DensityUtil.dp2px(context, 48);
		} catch (Exception ex) {}
	}

	protected void updateNewFilterBadge()
	{
		int position = -1;

		// find position of filter in the filter list
		if (filterAdapter != null) {
			// Maps the stored filter index to an adapter position. Without an adapter, the raw
			// index is used.
			position = filterAdapter.getPositionOf(editBaseManager.currentFilterIndex);
		} else {
			position = editBaseManager.currentFilterIndex;
		}

		// Once the flag is set, the list's selected position and filter are not updated here.
		if (editBaseManager.isFlagSet("2_20b_filter_new")) {
			return;
		}

		// The list receives position + 1. Example: adapter position 3 is passed as 4.
		filterEditListView.setSelectedPosition(position + 1);
		filterEditListView.setSelectedFilter(customFilterView.getFilter());
	}

	public int selectFilter(int index, int direction)
	{
		// Wraps only in the direction of travel. With 10 filters, index -1 with direction -1
		// becomes 9, and index 10 with direction 1 becomes 0. Other out-of-range combinations pass
		// through unchanged.
		if (direction < 0 && index < 0) {
			index = filterAdapter.getFilterCount() - 1;
		}

		if (direction > 0 && index >= filterAdapter.getFilterCount()) {
			index = 0;
		}

		Filter filterInfo = filterAdapter.getFilterAt(index);
		currentFilter = filterInfo;
		editBaseManager.currentFilterIndex = index;
		strength = filterInfo.getPercent();

		customFilterView.setFilterAndStrength(filterInfo, strength);

		filterAdapter.setSelectedIndex(index);
		showHint(getFilterName(filterAdapter.getFilterAt(index)), 30);

		updateNewFilterBadge();
		setFilterSeekView(strength);

		// Returns the index that was actually applied after wrapping.
		return editBaseManager.currentFilterIndex;
	}

	protected void showHint(String text, int textSize)
	{
		// Fades the hint container in from 0.1 to 1 alpha over 500 ms.
		addHintView.setTextSizeAndTxt(textSize, text);
		addHintView.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.VISIBLE);
		addHintView.setLightIconVisible(false);
		Animation animation = new AlphaAnimation(0.1f, 1);
		animation.setDuration(500);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(animation);
		animationSet.setFillEnabled(true);
		progressLayout.setAnimation(animationSet);
		animationSet.startNow();
		// Removing the earlier hide before posting a new one means the hint always stays up for
		// 1000 ms after the latest call.
		handler.removeCallbacks(hideHintRunnable);
		handler.postDelayed(hideHintRunnable, 1000);
	}

	@Override
	public List<ResourceInfo> getUsedPurchaseResourceInfoList()
	{
		// While a locked filter's save is pending, reports exactly one ResourceInfo with category
		// 4 and the recorded lock status as its shop type. Otherwise it defers to the base class.
		if(!TextUtils.isEmpty(pendingPurchaseName))
		{
			List<ResourceInfo> used = new ArrayList<>();
			ResourceInfo info = new ResourceInfo(4, pendingPurchaseName);
			info.setShoptype(shopType);
			used.add(info);
			return used;
		}

		return super.getUsedPurchaseResourceInfoList();
	}

	// Filter seekbar
	//*******************************************************************************
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Applies the strength live: progress 45 gives 0.45 and the label "45%". The strength
		// field is not changed here, so setOriginal(false) restores the last released value.
		barText.clearAnimation();
		customFilterView.setStrength((float) progress / 100);
		barText.setVisibility(View.VISIBLE);
		barText.setText(progress + "%");
		scheduleHideLabel();
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Commits the released value as the strength that setOriginal(false) reapplies.
		strength = (float) seekBar.getProgress() / 100;
		EventCollector.onEvent(context, "edit_filter_seekbar_use");
	}

	public void setOpenFavorFilter(boolean isOpen)
	{
		if (filterAdapter != null) {
			filterAdapter.setFavorEnabled(isOpen);
		}
	}

	@Override
	protected void setOriginal(boolean resumed)
	{
		originalButton.setVisibility(View.VISIBLE);
		// true shows the adapter's original filter at strength 0. false restores currentFilter at
		// the saved strength.
		if (resumed) {
			customFilterView.setFilterAndStrength(filterAdapter.getOriginalFilter(), 0);
			originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
		} else {
			originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
			customFilterView.setFilterAndStrength(currentFilter, strength);
		}
	}

	@Override
	public void setResourceListener(ResourceListener resourceListener)
	{
		super.setResourceListener(resourceListener);
		//设置是否可以跳去商店

		if(filterAdapter != null)
		{
			// The store entry in the list is enabled only when a listener exists and grants
			// permission 3.
			boolean hasPurchase = this.resourceListener != null && this.resourceListener.checkPermission(editMode, 3);
			filterAdapter.setPurchaseEnabled(hasPurchase);
		}


		// Runs after the listener is stored, since the banner's click handler and visibility check
		// both read it.
		initSubscribeBanner();
	}
}
