/*
 * Shows a gift box view over the home screen. The view is created on the first show and then kept,
 * and show and hide toggle its visibility. A tap on it reports MENU_OPEN to the listener, which is
 * read at tap time, so a listener set later still hears it.
 */
package com.cydelor.common.giftbox;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

/** The gift box offer shown over the legacy home, inflated from its stub on first show. */
public class GiftBoxDialog {
    public interface MenuClickListener {
        void onMenuClick(int menuId);
    }

    public static final int MENU_OPEN = 1;

    private final ViewStub stub;
    private final Context context;
    private View view;
    private MenuClickListener listener;

    public GiftBoxDialog(ViewStub stub, Context context) {
        this.stub = stub;
        this.context = context;
    }

    public void setMenuClickListener(MenuClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (view == null) {
            // A stub that was already inflated has no parent; in that case, or without a stub, a
            // plain TextView is used instead.
            if (stub != null && stub.getParent() != null) {
                view = stub.inflate();
            } else {
                view = new TextView(context);
            }
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMenuClick(MENU_OPEN);
                }
            });
        }
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        hide();
    }

    public boolean isShowing() {
        // False before the first show, since no view exists yet.
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
