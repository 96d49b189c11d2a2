/*
 * Provides a RecyclerView adapter that reports zero items, so nothing is bound; any holder it
 * creates wraps a blank View.
 */
package com.lanbetec

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class GalleryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(View(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit

    override fun getItemCount() = 0

    companion object
}
