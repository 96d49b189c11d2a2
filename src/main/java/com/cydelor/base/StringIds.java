/*
 * Collects the text ids the base views show, each constant copied from an R.string value under the
 * resource's own name. The private constructor blocks instances.
 */
package com.cydelor.base;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Texts of the base views.
 */
public final class StringIds {
    public static final int app_name = R.string.app_name;
    public static final int success = R.string.success;
    public static final int dislike_toast = R.string.dislike_toast;
    /**
     * The report_email texts cover reporting either an author or a template, with a title and a
     * content text for each, plus a tip and a failure text.
     */
    public static final int report_email_choose_tips = R.string.report_email_choose_tips;
    public static final int report_email_content_author = R.string.report_email_content_author;
    public static final int report_email_content_template = R.string.report_email_content_template;
    public static final int report_email_failed = R.string.report_email_failed;
    public static final int report_email_title_author = R.string.report_email_title_author;
    public static final int report_email_title_template = R.string.report_email_title_template;
    public static final int report_let_us_know_desc = R.string.report_let_us_know_desc;

    private StringIds() {
    }
}
