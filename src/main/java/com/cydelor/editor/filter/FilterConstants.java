package com.cydelor.editor.filter;

/** Where the effect editor's filters are kept. */
public class FilterConstants {
    /** The assets folder of the built-in filters (and the download folder's name). */
    public static final String FILTER_ASSET_DIR = "filter";
}
