/*
 * Re-sets the layout's current adapter whenever the observed data set changes.
 */
package com.cydelor.base.view

import android.database.DataSetObserver

class TagLayoutObserver internal constructor(private val layout: TagLayout) : DataSetObserver() {
    override fun onChanged() {
        layout.setAdapter(layout.adapter)
    }
}
