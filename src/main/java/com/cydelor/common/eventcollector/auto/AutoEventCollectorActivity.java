/*
 * Records taps automatically: on touch down it searches the window's view tree for the view under
 * the finger, and on touch up it searches again and, if both hits are the same view, logs one
 * event key through AutoEventLogger. The search starts at the decor view, descends into the
 * topmost child under the point, builds a path from class names and child indices, and stops early
 * at views whose tag starts with "auto". The root view and tag strings are set in
 * onAttachedToWindow; before that rootView is null, so no target is found.
 */
package com.cydelor.common.eventcollector.auto;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cydelor.common.eventcollector.CommonActivity;

public class AutoEventCollectorActivity extends CommonActivity {
    private String logTag;
    /**
     * Set to "auto", "auto_ignore" and "auto_"; a tag matching the second also starts with the
     * first, so the order of checks in findTargetView matters.
     */
    private String autoTag, ignoreTag, autoPrefix;

    private View rootView;
    /**
     * Set on each ACTION_DOWN and cleared on ACTION_UP; other actions such as MOVE or CANCEL leave
     * it as it is.
     */
    private TouchTarget pressedTarget;

    private static class TouchTarget {
        /**
         * depth counts the views entered so far, root being 1; views at depths up to maxPathDepth
         * add nothing to path. That limit is 3, or 4 when the root's child is not a LinearLayout.
         */
        int depth = 0, maxPathDepth = 3;
        View view;
        String path, eventName;

        TouchTarget(View view, String path) {
            this.view = view;
            this.path = path;
        }
    }

    private void recordTouch(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP){
            if (pressedTarget != null) {
                TouchTarget releasedTarget = findTouchTarget(event);
                // The views are compared by identity, so a press that slides onto another view and
                // is released there logs nothing.
                if (releasedTarget != null && pressedTarget.view == releasedTarget.view) {
                    String eventName = releasedTarget.path;
                    if (!TextUtils.isEmpty(releasedTarget.eventName)) {
                        eventName = releasedTarget.eventName;
                    }

                    String text = "noText";
                    try {
                        if (releasedTarget.view instanceof TextView) {
                            CharSequence charSequence = ((TextView) releasedTarget.view).getText();
                            // If the text is not a String, the cast throws, the exception is
                            // swallowed and "noText" is kept.
                            text = (String) charSequence;
                        }
                    } catch (Exception e) {
                    }
                    // The key is the event name (the tag's name, else the view's path), the text
                    // and the view id, e.g. "share_OK_2131230720"; a view without an id gives "-1".
                    AutoEventLogger.logEvent(this, eventName + "_" + text + "_" + releasedTarget.view.getId());
                }
                // Cleared whether or not an event was logged, so each down is matched with at most
                // one up.
                pressedTarget = null;
            }
        } else if(event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedTarget = findTouchTarget(event);
        }
    }

    private TouchTarget findTouchTarget(MotionEvent event) {
        return findTargetView(new TouchTarget(rootView, logTag), event, 0);
    }

    private boolean isPointInView(View view, MotionEvent event) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int right = left + view.getWidth();
            int bottom = top + view.getHeight();
            // Strict bounds in raw screen coordinates: a view at left 100 with width 50 matches x
            // from 101 to 149, not 100 or 150. Views that are not VISIBLE never match.
            if (x > left && x < right && y > top && y < bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * One TouchTarget is reused down the whole search; depth and path are rolled back when a
     * child yields null.
     */
    private TouchTarget findTargetView(TouchTarget targetView, MotionEvent ev, int index) {
        View view = targetView.view;
        if (!isPointInView(view, ev)) {
            return null;
        }

        targetView.depth++;
        // Example: decor view at depth 1, a LinearLayout at depth 2, a view at depth 3, then a
        // FrameLayout at depth 4 as child 0 gives path
        // "AutoEventCollectorActivity.FrameLayout[0]".
        if (targetView.depth == 2 && !"LinearLayout".equals(view.getClass().getSimpleName())) {
            targetView.maxPathDepth++;
        }

        if (targetView.depth > targetView.maxPathDepth) {
            String name = view.getClass().getSimpleName();
            targetView.path += "." + name + "[" + index + "]";
        }

        if (view.getTag() != null) {
            String tag = view.getTag().toString();
            // Returning null here makes the parent try its next lower sibling, so an ignored view
            // lets the touch fall through to views beneath it.
            if (tag.startsWith(ignoreTag)) {
                return null;
            }
            if (tag.startsWith(autoTag)) {
                if (tag.startsWith(autoPrefix)) {
                    // replace removes every occurrence of "auto_", so "auto_share" names the event
                    // "share"; a tag of just "auto" returns the target with no name, and the path
                    // is used instead.
                    targetView.eventName = tag.replace(autoPrefix, "");
                }
                return targetView;
            }
        }

        if (!(view instanceof ViewGroup)) {
            return targetView;
        }

        // List views end the search with null unless their own tag already matched above, so rows
        // inside a list are never targets.
        if (view instanceof AbsListView) {
            return null;
        }

        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        if (childCount == 0) {
            return targetView;
        }

        TouchTarget result;
        // Saved so that a child search that fails can be undone before the next sibling is tried.
        int depth = targetView.depth, maxPathDepth = targetView.maxPathDepth;
        String path = targetView.path;
        // Children are tried from last to first, which is the topmost drawn child first.
        for (int i = childCount - 1; i >= 0; i--) {
            targetView.view = viewGroup.getChildAt(i);
            result = findTargetView(targetView, ev, i);
            if (result != null) {
                return result;
            }
            targetView.depth = depth;
            targetView.maxPathDepth = maxPathDepth;
            targetView.path = path;
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (AutoEventLogger.isEnabled()) {
            // Runs before super, so touches are recorded whether or not any view consumes them.
            recordTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The decor view is the root of every search.
        rootView = getWindow().getDecorView();

        logTag = AutoEventCollectorActivity.class.getSimpleName();
        autoTag = "auto";
        ignoreTag = autoTag + "_ignore";
        autoPrefix = autoTag + "_";
    }
}
