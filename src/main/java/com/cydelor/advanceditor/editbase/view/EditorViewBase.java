/*
 * Builds the shared editor screen: a layout with a ScaledDisplayView, top and bottom panels, an
 * overlay panel, a label and a compare button, all bound to an EditEngine. The constructor that
 * takes an EditorHost creates the engine with createEngine and sets its mode before initViews
 * runs, while the XML constructor leaves the engine null. Panels slide in and out with 300 ms
 * animations posted to the view's queue. While the compare button is held, the engine shows the
 * original. applyEdit and handleBack end an edit by reporting a confirm to the
 * EditorActionListener.
 */
package com.cydelor.advanceditor.editbase.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.R;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.base.EditorActionListener;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceListener;
import com.cydelor.advanceditor.editbase.base.SimpleAnimationListener;
import com.cydelor.advanceditor.editbase.engine.DefaultEditEngine;
import com.cydelor.advanceditor.editbase.engine.EditEngine;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.common.eventcollector.EventReporter;

import java.util.List;

public class EditorViewBase extends RelativeLayout {

    public EditorActionListener onActionListener;
    public TextView barText;
    protected ImageView previousButton,nextButton;
    
    protected ResourceListener resourceListener;

    protected ScaledDisplayView displayView = null;
    protected FrameLayout topPanel = null;
    protected FrameLayout bottomPanel = null;
    protected RelativeLayout overlayPanel = null;
    public RelativeLayout filterSeekLayout;
    public SeekBar filterSeekBar;
    /**
     * This is null when the view was built from XML, and methods that call into it check for null
     * first.
     */
    protected EditEngine engine = null;
    protected AppConfig editor = null;
    protected View originalButton = null;
    protected View originalLabel = null;
    /**
     * handleBack resets and destroys the engine only when this is not 0.
     */
    protected int editMode = 0;
    protected Thread workThread = null;
    /**
     * Time of the previous isDoubleClick call in milliseconds, 0 until the first call.
     */
    protected long lastClickTime;
    private Uri uri;
    Animation pushOutAnimation;
    
    /**
     * Giving the panels a click listener makes them clickable, so taps on them are consumed
     * instead of passing to views beneath them.
     */
    private OnClickListener emptyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    protected Context context;
    
    public EditorViewBase(Context context, EditorHost host, int mode) {
        super(context);
        editMode = mode;
        this.context = context;
        // Overrides of createEngine and inflateLayout run here, before the subclass's own field
        // initializers, and the engine already has its mode when initViews passes it to the
        // display.
        engine = createEngine(host);
        engine.setMode(mode);
        initViews();
    }
    
    public EditorViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }
    
    private void initViews() {

        // The inflated layout must contain every id looked up below, since each findViewById
        // result is cast and used without a null check.
        inflateLayout();
        
        setBackgroundColor(Color.parseColor("#f5f5f5"));

        displayView = (ScaledDisplayView) findViewById(R.id.editor_display_view);
        // On the XML constructor path the engine is still null here.
        displayView.setEngine(engine);
        
        topPanel = (FrameLayout) findViewById(R.id.editor_panel_top);
        topPanel.setOnClickListener(emptyClickListener);
        
        bottomPanel = (FrameLayout) findViewById(R.id.editor_panel_bottom);
        bottomPanel.setOnClickListener(emptyClickListener);
        
        overlayPanel = (RelativeLayout) findViewById(R.id.editor_panel_overlay);
        filterSeekLayout = (RelativeLayout) findViewById(R.id.editor_filter_seek_rl);
        filterSeekBar = (SeekBar) findViewById(R.id.editor_filter_seek);
        barText = (TextView) findViewById(R.id.editor_bar_txt);
        barText.setShadowLayer(3, 0, 1, Color.parseColor("#FFFFFFFF"));
        editor = AppConfig.getInstance();
        previousButton = (ImageView) findViewById(R.id.base_previous_iv);
        nextButton = (ImageView) findViewById(R.id.base_next_iv);
        
        originalButton = findViewById(R.id.editor_button_ba);
        originalLabel = findViewById(R.id.editor_label_ba);
        
        // Returning true for every event keeps the button receiving the gesture after ACTION_DOWN,
        // so ACTION_UP or ACTION_CANCEL arrives and switches back to the edited image.
        originalButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        EventReporter.onEvent(context, "btnDuiBi");
                        setOriginal(true);
                        System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setOriginal(false);
                        EventReporter.onEvent(context, "edit_compare_click");
                        break;
                }
                return true;
            }
        });
    }
    
    /**
     * Delegates to the display's onPrepare hook, which does nothing in DisplayView itself.
     */
    public void pauseDisplay() {
        displayView.onPrepare();
    }
    
    public void resumeDisplay() {
        displayView.redraw();
    }
    
    public void showPanels() {
    	// Panel heights are read when the runnable runs, 100 ms later, not when showPanels is
    	// called.
    	postDelayed(new Runnable() {
            @Override
            public void run() {
            	// Each panel slides from one full panel height beyond its edge back to its resting
            	// place.
            	Animation showTopPanelAnim = new TranslateAnimation(0, 0,
                        -topPanel.getHeight(), 0);
                showTopPanelAnim.setDuration(300);
                topPanel.startAnimation(showTopPanelAnim);
                
                Animation showBottomPanelAnim = new TranslateAnimation(0, 0,
                		bottomPanel.getHeight(), 0);
                showBottomPanelAnim.setDuration(300);
                bottomPanel.startAnimation(showBottomPanelAnim);
                
                // Passes dy as top height minus bottom height, for example a top of 120 and a
                // bottom of 200 give -80.
                displayView.offsetDisplay(0, topPanel.getHeight() - bottomPanel.getHeight());
                
                Animation showOverlayPanelAnim = new AlphaAnimation(0.0f, 1.0f);
                showOverlayPanelAnim.setDuration(300);
                overlayPanel.startAnimation(showOverlayPanelAnim);

            	if (fadeInListener != null) {
            		showOverlayPanelAnim.setAnimationListener(fadeInListener);
            	}
            }
        }, 100);
    }
    
    /**
     * Makes both panels visible when the overlay fade-in starts, so they appear together with it.
     */
    private Animation.AnimationListener fadeInListener = new SimpleAnimationListener() {
    	
    	@Override
    	public void onAnimationStart(Animation animation) {
    		if (topPanel != null) {
    			topPanel.setVisibility(View.VISIBLE);
    		}
    		if (bottomPanel != null) {
    			bottomPanel.setVisibility(View.VISIBLE);
    		}
    	}
    };
    
    public void hidePanels(final Animation.AnimationListener animListener) {
        post(new Runnable() {
            @Override
            public void run() {
                Animation hideTopPanelAnim = new TranslateAnimation(0, 0,
                        0,-topPanel.getHeight());
                hideTopPanelAnim.setDuration(300);
                topPanel.startAnimation(hideTopPanelAnim);
                Animation hideBottomPanelAnim = new TranslateAnimation(0, 0,
                		0, bottomPanel.getHeight());
                hideBottomPanelAnim.setDuration(300);
                bottomPanel.startAnimation(hideBottomPanelAnim);
                
                // Returns the display to its unshifted position, undoing the offset applied in
                // showPanels.
                displayView.resetDisplayOffset();
                
                Animation hideOverlayPanelAnim = new AlphaAnimation(1.0f, 0.0f);
                hideOverlayPanelAnim.setDuration(300);
                overlayPanel.startAnimation(hideOverlayPanelAnim);
                
                // The caller's listener, if any, follows the overlay fade-out.
                if (animListener != null) {
                	hideOverlayPanelAnim.setAnimationListener(animListener);
                }
            }
        });
    }
    public void hideLabel() {
    	// The push-out animation is loaded once and reused, and its end listener sets the label to
    	// GONE.
    	if (pushOutAnimation == null) {
    		pushOutAnimation = AnimationUtils.loadAnimation(context, R.anim.adedit_push_out);
    		pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {
    			@Override
    			public void onAnimationEnd(Animation animation) {
    				barText.setVisibility(View.GONE);
    			}

    			@Override
    			public void onAnimationRepeat(Animation animation) {
    			}

    			@Override
    			public void onAnimationStart(Animation animation) {
    			}
    		});
    	}
    	 barText.startAnimation(pushOutAnimation);
    }
    
    public void scheduleHideLabel() {
    	postDelayed(new Runnable() {
            @Override
            public void run() {
            	// Skips the hide if the label was already hidden during the 500 ms wait.
            	if (barText.getVisibility() == View.VISIBLE) {
            		hideLabel();
            	}
            }
        }, 500);
    }
    
    public void setLabelShown(boolean isShown) {
    	if (barText == null) return;
    	if (isShown) {
    		barText.setVisibility(View.VISIBLE);
    		// The label stays visible only while the push-out animation runs, then goes GONE.
    		hideLabel();
    	} else {
    		barText.setVisibility(View.GONE);
    	}
    }
    
    public int getEditMode() {
        return editMode;
    }
    
    public EditEngine getEngine() {
        return engine;
    }

    /** The activity the view lives in. */
    public Context getHostContext() {
        return context;
    }

    public Uri getUri() {
        return uri;
    }
    public Thread getWorkThread() {
        return workThread;
    }
    
    public void onShow() {
        
    }
    public void prepareEdit(){
    }
    public List<ResourceInfo> getUsedPurchaseResourceInfoList() {
        return null;
    }
    
    protected EditEngine createEngine(EditorHost host) {
        return new DefaultEditEngine(host);
    }
    
    protected void applyEdit() {
        // The onReset subclass hook runs first, and hasHistory is read before the null check
        // because isEngineActive handles a null engine itself.
        onReset();
        boolean hasHistory = isEngineActive();
        
        if (engine == null)
            return;
        // Re-applies the engine's current mode.
        engine.setMode(engine.getMode());

        // While the engine is editing, the result path is added to the history before the listener
        // hears the confirm with flag 0.
        if (hasHistory) {
            engine.getConfig().getHistory().add(engine.getResult().getPath());
        }
        handleConfirm(0);
    }
    
    public void onReset() {
        
    }
    
    protected void handleCancel(int flag) {
        // With no listener set, the cancel or confirm is dropped.
        if (onActionListener != null) {
            LogUtil.log("OnEditActionListener", "handleCancel, what : " + flag);
            onActionListener.onCancel(flag);
        }
    }
    
    protected void handleConfirm(int flag) {
        if (onActionListener != null) {
            LogUtil.log("OnEditActionListener", "handleConfirm, mode : " + flag);
            onActionListener.onConfirm(flag);
        }
    }
    
    /**
     * True only when the engine, its result and the result path are all non-null.
     */
    protected boolean hasEditResult() {
        return engine != null && engine.getResult() != null 
                && engine.getResult().getPath() != null;
    }
    
    
    public void setBackVisible(boolean visible) {
        backVisible = visible;
    }
    
    public void setOnActionListener(EditorActionListener listener) {
        this.onActionListener = listener;
    }
    
    protected void setOriginal(boolean original) {
        // Without an engine nothing changes, not even the button's appearance.
        if (engine == null) return;
        originalButton.setVisibility(View.VISIBLE);
        // While the button is pressed, the label shows and the overlay panel hides so the original
        // image is unobstructed, and releasing it reverses both.
        if (original) {
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
            originalLabel.setVisibility(View.VISIBLE);
            overlayPanel.setVisibility(View.INVISIBLE);
        } else {
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
            originalLabel.setVisibility(View.GONE);
            overlayPanel.setVisibility(View.VISIBLE);
        }
        engine.setOriginalShown(original);
        // The display redraws right away so the switch shows without waiting for another
        // invalidate.
        displayView.invalidate();
    }
    
    public void setResourceListener(ResourceListener listener) {
        this.resourceListener = listener;
    }
    
    public void setTitle(int resId) {
    }
    
    public void setUri(Uri uri) {
        this.uri = uri;
    }
    
    protected void inflateLayout() {
        inflate(getContext(), R.layout.adedit_editor_view_base, this);
    }
    
    protected void adjustLayout() {
    	 // The bottom panel and the display's bottom margin get the same height, so the display
    	 // ends where the panel begins.
    	 bottomPanel.getLayoutParams().height=AppConfig.getInstance().getBottomPanelHeight();
    	((LayoutParams)displayView.getLayoutParams()).bottomMargin=AppConfig.getInstance().getBottomPanelHeight();

    	try{
        	// The panel's first child is expected to be a ViewGroup with two children: the
        	// content, sized as panel height minus button bar height, and the button bar. For
        	// example, 300 and 90 give 210 and 90. Any exception from a different structure is
        	// swallowed, and any heights not yet set stay unchanged.
        	ViewGroup  mViewGroup= (ViewGroup) bottomPanel.getChildAt(0);
        	mViewGroup.getChildAt(0).getLayoutParams().height=AppConfig
        			.getInstance().getBottomPanelHeight()-AppConfig.getInstance().getButtonBarHeight();
        	mViewGroup.getChildAt(1).getLayoutParams().height=AppConfig
        			.getInstance().getButtonBarHeight();
    	}catch(Exception e){
    		
    	}
    }
    
    protected boolean isDoubleClick() {
        long currTime = System.currentTimeMillis();
        // Calls at 1000 ms and 1250 ms give true, and calls at 1000 ms and 1400 ms give false. The
        // first call compares against 0 and so gives false.
        boolean isDoubleClick = (currTime - lastClickTime < 300);
        lastClickTime = currTime;
        return isDoubleClick;
    }
    
    public boolean isEngineActive() {
        if (engine != null) {
            return engine.isEditing();
        } else {
        	return false;
        }
    }
    
    public void redrawDisplay() {
        displayView.invalidate();
    }
    
    public boolean handleBack() {
        // A ready display consumes back without tearing down the engine or notifying the listener.
        if (displayView.isReady()) {
            return true;
        }
        // Mode 0 keeps the engine alive, while other modes reset and destroy it before the
        // confirm.
        if (engine != null && editMode != 0) {
            engine.reset();
            engine.destroy();
        }
        handleConfirm(0);
        // Returns the value last given to setBackVisible, which is true by default.
        return backVisible;
    }
    
    private boolean backVisible = true;
}
