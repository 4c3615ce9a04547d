/*
 * Supplies a RecyclerView with one row per installed app, showing its icon, name and package name,
 * with share and app-info buttons, or a selection radio button in select mode. Two list fields
 * cooperate: data holds the full list from the constructor or refresh, and tempData holds what is
 * shown, which the filter replaces with name matches. Binding, item count, section labels and the
 * selection getters all read tempData. Select mode starts from HomeScreen's flag and is switched
 * by toggleSelectMode. In select mode, row clicks toggle an app's isChecked and ask HomeScreen to
 * update its count; otherwise clicks go to the ItemClick listener.
 */
package com.welnotec.apkextractor.adapter

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.l4digital.fastscroll.FastScroller
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.customviews.CustomTextView
import com.welnotec.apkextractor.model.App
import com.welnotec.apkextractor.screens.HomeScreen
import com.welnotec.apkextractor.util.hide
import com.welnotec.apkextractor.util.show
import java.util.Locale

class AppsAdapter(private val context: Context, var data: ArrayList<App>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScroller.SectionIndexer, Filterable {

  private var itemClickListener: ItemClick? = null
  private val packageManager: PackageManager = context.packageManager
  private var isSelectMode = false
  /**
   * Starts as the same list object as data, not a copy, until refresh or the filter assigns
   * another list.
   */
  var tempData: ArrayList<App> = data

  companion object {
    private const val LOADING_VIEW_TYPE = 0
    private const val ITEM_VIEW_TYPE = 1
  }

  init {
    // Only a HomeScreen context can turn select mode on here; any other context leaves it false.
    if(context is HomeScreen) isSelectMode = context.isSelectMode
  }

  /**
   * Counts over tempData, so apps hidden by an active filter are not counted: 3 checked apps with
   * 1 filtered out gives 2.
   */
  val selectedAppsCount: Int get() {
    var count = 0
    for (app in tempData) {
      if (app.isChecked) {
        count ++
      }
    }
    return count
  }

  /**
   * Builds a new list on each call, in tempData order.
   */
  val selectedApps: ArrayList<App> get() {
    val selectedApps = arrayListOf<App>()
    for (app in tempData) {
      if (app.isChecked) {
        selectedApps.add(app)
      }
    }
    return selectedApps
  }

  /**
   * Both fields point at the new list, so any earlier filter result is dropped. The select-mode
   * flag is re-read from HomeScreen after the notify call.
   */
  fun refresh(apps: ArrayList<App>) {
    this.data = apps
    tempData = apps
    notifyDataSetChanged()
    if(context is HomeScreen) isSelectMode = context.isSelectMode
  }

  /**
   * Changes only the isChecked flags of apps in tempData and calls no notify method here.
   */
  fun toggleSelectAll(isSelectAll: Boolean) {
    for (i in tempData.indices) {
      val app = tempData[i]
      app.isChecked = isSelectAll
    }
  }

  fun toggleSelectMode(isSelectMode: Boolean) {
    this.isSelectMode = isSelectMode
    notifyDataSetChanged()
  }

  fun setItemClickListener(itemClickListener: ItemClick) {
    this.itemClickListener = itemClickListener
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val viewHolder: RecyclerView.ViewHolder
    if (viewType == LOADING_VIEW_TYPE) {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_view_loading_item, parent, false)
      viewHolder = LoadingItemViewHolder(view)
    } else {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.app_item, parent, false)
      viewHolder = ItemViewHolder(view)
    }
    return viewHolder
  }

  override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
    if (viewHolder is ItemViewHolder) viewHolder.bind()
    else if (viewHolder is LoadingItemViewHolder) viewHolder.bind()
  }

  override fun getItemCount(): Int {
    return tempData.size
  }

  override fun getItemViewType(position: Int): Int {
    return ITEM_VIEW_TYPE
  }

  /**
   * A null or empty name gives an empty section label.
   */
  override fun getSectionText(position: Int): String {
    // A name "Maps" gives the label "M".
    return tempData[position].name?.take(1) ?: ""
  }

  override fun getFilter(): Filter {
    return object : Filter() {
      /**
       * Always searches data, the full list, so each new query starts over rather than narrowing
       * the last result.
       */
      override fun performFiltering(constraint: CharSequence): FilterResults {
        val appsData: ArrayList<App> =
          if (constraint.isEmpty()) data
          else {
            val query = constraint.toString().lowercase(Locale.getDefault())
            val filteredData = ArrayList<App>()
            for (i in data.indices) {
              val app = data[i]
              // A null name becomes "", which never contains the non-empty query, so such apps
              // never match. Example: query "ch" keeps "Chrome" and drops "Calculator".
              val appName = app.name?.lowercase(Locale.getDefault()) ?: ""
              if (appName.contains(query)) filteredData.add(app)
            }
            filteredData
          }
        val results = FilterResults()
        results.values = appsData
        return results
      }

      override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // Replaces the shown list with whatever performFiltering returned.
        tempData = results.values as ArrayList<App>
        notifyDataSetChanged()
      }
    }
  }

  inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind() {
      // This index is captured by the click lambdas below as the row's position.
      val position = adapterPosition
      val app = tempData[position]

      if (isSelectMode) {
        itemView.findViewById<RadioButton>(R.id.radioButtonSelect)?.show()
        itemView.findViewById<LinearLayout>(R.id.linearLayoutActionButtons)?.hide()
      } else {
        itemView.findViewById<RadioButton>(R.id.radioButtonSelect)?.hide()
        itemView.findViewById<LinearLayout>(R.id.linearLayoutActionButtons)?.show()
      }

      var radioButton = itemView.findViewById<RadioButton>(R.id.radioButtonSelect)
      // Holders are recycled, so the listener is rebuilt on each bind and closes over this row's
      // app.
      radioButton?.setOnClickListener(null)
      radioButton?.isChecked = app.isChecked
      radioButton?.setOnClickListener {
      // The model flag is flipped first and then copied to the button, since a RadioButton click
      // alone only checks and never unchecks.
      app.isChecked = !app.isChecked
        radioButton?.isChecked = app.isChecked
        if(context is HomeScreen) context.updateSelectCount()
      }

      var drawable: Drawable? = null

      try {
        // A null package name is passed as "". A missing package throws NameNotFoundException,
        // which is caught, and the ImageView is then left unchanged.
        drawable = packageManager.getApplicationIcon(app.packageName ?: "")
      } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
      }

      if (drawable != null) itemView.findViewById<ImageView>(R.id.imageViewAppIcon)?.setImageDrawable(drawable)
      itemView.findViewById<CustomTextView>(R.id.textViewAppName)?.text = app.name
      itemView.findViewById<CustomTextView>(R.id.textViewAppPackageName)?.text = app.packageName
      itemView.findViewById<ImageView>(R.id.imageViewShare)?.setOnClickListener {
        if(context is HomeScreen) context.extractAndShareApp(app)
      }

      itemView.findViewById<ImageView>(R.id.imageViewInfo)?.setOnClickListener {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Builds a URI of the form "package:<packageName>" for the system app-details screen.
        intent.data = Uri.parse("package:${app.packageName}")
        context.startActivity(intent)
      }

      // Outside select mode, the listener is told first and then a simulated radio click checks
      // this app and updates the count. The handler always returns true, consuming the long press
      // in both modes.
      itemView.findViewById<CardView>(R.id.cardViewContainer)?.setOnLongClickListener {
        if (!isSelectMode) {
          if (itemClickListener != null) itemClickListener?.onRowLongClick(position)
          itemView.findViewById<RadioButton>(R.id.radioButtonSelect)?.performClick()
        }
        return@setOnLongClickListener true
      }

      itemView.findViewById<CardView>(R.id.cardViewContainer)?.setOnClickListener {
        if (!isSelectMode) {
          if (itemClickListener != null) itemClickListener?.onRowClick(position)
        } else itemView.findViewById<RadioButton>(R.id.radioButtonSelect)?.performClick()
      }
    }

  }

  inner class LoadingItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind() {
      itemView.findViewById<ProgressBar>(R.id.progressBarLoading).isIndeterminate = true
    }
  }

  /**
   * Callbacks receive the position captured when the row was bound.
   */
  interface ItemClick {
    fun onRowLongClick(position: Int)
    fun onRowClick(position: Int)
  }
}
