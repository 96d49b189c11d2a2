/*
 * Fills banner and native ad containers with a plain "Ad" placeholder for non-VIP users, through
 * one shared instance. getInstance stores the application context of its latest caller. Preload
 * and release only flip the flag that isPreloaded reports, and the pause and destroy hooks do
 * nothing.
 */
package com.cydelor.common.ads.manager;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydelor.advanceditor.editbase.AppConfig;

/** The legacy banner and native ad slots: non-VIP users see a placeholder marked "Ad". */
public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    private Context context;
    private boolean preloaded;

    public static AdManager getInstance(Context context) {
        // Each call overwrites the stored context with the application context, so an activity
        // that is passed in is not kept.
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    public void preload() {
        preloaded = true;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    /** Puts the placeholder into the container of the slot. */
    public void showBanner(int slot, ViewGroup container) {
        if (container == null || AppConfig.getInstance().isVip()) {
            return;
        }
        // Clearing first means repeated calls on the same container leave one placeholder rather
        // than a stack of them.
        container.removeAllViews();
        TextView ad = new TextView(container.getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF37474F);
        // The slot number is kept as the view's tag.
        ad.setTag(slot);
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);
    }

    /** Shows the slot's placeholder, with the default layout hidden. */
    public void showAd(int slot, ViewGroup container, View defaultLayout) {
        showBanner(slot, container);
        // Checking the child count keeps the default layout visible when nothing was placed, as
        // for a VIP user with an empty container.
        if (defaultLayout != null && container != null && container.getChildCount() > 0) {
            defaultLayout.setVisibility(View.GONE);
        }
    }

    public void pauseBanner(int slot) {
    }

    public void destroyAd(int slot) {
    }

    public void release() {
        preloaded = false;
    }
}
