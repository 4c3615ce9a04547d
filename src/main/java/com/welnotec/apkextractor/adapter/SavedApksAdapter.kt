/*
 * Supplies a RecyclerView with one row per SavedFile, showing its name and icon, and reports row
 * taps to an ItemClick listener. The data list is fixed at construction, and the item count reads
 * it directly. Every row reports ITEM_VIEW_TYPE, so onCreateViewHolder takes the saved_apk_item
 * branch.
 */
package com.welnotec.apkextractor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.customviews.CustomTextView
import com.welnotec.apkextractor.model.SavedFile

/**
 * The layout inflater comes from this context, not from the parent view's.
 */
class SavedApksAdapter(private val context: Context, val data: ArrayList<SavedFile>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private var itemClickListener: ItemClick? = null

  companion object {
    private const val LOADING_VIEW_TYPE = 0
    private const val ITEM_VIEW_TYPE = 1
  }

  fun setItemClickListener(itemClickListener: ItemClick) {
    this.itemClickListener = itemClickListener
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val viewHolder: RecyclerView.ViewHolder
    if (viewType == LOADING_VIEW_TYPE) {
      val view = LayoutInflater.from(context).inflate(R.layout.recycler_view_loading_item, parent, false)
      viewHolder = LoadingItemViewHolder(view)
    } else {
      val view = LayoutInflater.from(context).inflate(R.layout.saved_apk_item, parent, false)
      viewHolder = ItemViewHolder(view)
    }
    return viewHolder
  }

  override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
    if (viewHolder is ItemViewHolder) viewHolder.bind()
    else if (viewHolder is LoadingItemViewHolder) viewHolder.bind()
  }

  override fun getItemCount(): Int {
    return data.size
  }

  override fun getItemViewType(position: Int): Int {
    return ITEM_VIEW_TYPE
  }

  inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind() {
      // The index read here is the one later passed to onRowClick.
      val position = adapterPosition
      val savedFile = data[position]

      // When the name is null, the text view is not written.
      if (savedFile.name != null) itemView.findViewById<CustomTextView>(R.id.textViewAppName).text = savedFile.name

      try {
        // Any exception while setting the drawable is caught and printed, so binding goes on to
        // set the click listener.
        if (savedFile.drawable != null) itemView.findViewById<ImageView>(R.id.imageViewAppIcon).setImageDrawable(savedFile.drawable)
      } catch (e: Exception) {
        e.printStackTrace()
      }

      itemView.findViewById<CardView>(R.id.cardViewContainer).setOnClickListener {
        // Only onRowClick is ever called from this adapter; nothing here triggers onRowLongClick.
        if (itemClickListener != null) itemClickListener?.onRowClick(position)
      }
    }
  }

  /**
   * A nested rather than inner class, so it has no access to the adapter's fields and only sets
   * its progress bar to indeterminate.
   */
  class LoadingItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind() {
      itemView.findViewById<ProgressBar>(R.id.progressBarLoading).isIndeterminate = true
    }
  }

  interface ItemClick {
    fun onRowLongClick(position: Int)
    fun onRowClick(position: Int)
  }
}
