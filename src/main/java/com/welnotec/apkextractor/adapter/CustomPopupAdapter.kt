/*
 * Renders each PowerMenu popup entry as the custom_popup_item layout, filling its text view with
 * the item's title.
 */
package com.welnotec.apkextractor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.skydoves.powermenu.MenuBaseAdapter
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.model.CustomPopupItem

class CustomPopupAdapter : MenuBaseAdapter<CustomPopupItem>() {

  override fun getView(index: Int, view: View?, parent: ViewGroup): View? {
    var v = view
    val context = parent.context

    // A recycled row is reused as is; inflation happens only when none is passed in.
    if (v == null) {
      v = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.custom_popup_item, parent, false)
    }

    val item = getItem(index) as CustomPopupItem

    if (v != null) {
      val textView = v.findViewById<TextView>(R.id.textView)
      textView.text = item.title
    }

    return v
  }
}
