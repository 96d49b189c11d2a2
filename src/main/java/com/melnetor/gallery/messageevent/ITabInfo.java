package com.melnetor.gallery.messageevent;

/** The tab a gallery page shows: its type (0 photo, 1 video, 2 portrait) and its name for logs. */
public interface ITabInfo {
    int getTabType();

    String getTabName();
}
