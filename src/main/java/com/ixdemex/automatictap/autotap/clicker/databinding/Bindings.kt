/*
 * Hand-written view bindings that inflate a layout and look up its views by id. Each class takes
 * the root view, resolves every field once at construction, and offers inflate to create one from
 * a LayoutInflater. The event list binding holds loading, empty and list views plus back, reorder,
 * OK and new buttons. The condition binding holds the area text, condition image, threshold seek
 * bar, native ad container and delete, cancel and OK buttons.
 */
package com.ixdemex.automatictap.autotap.clicker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdemex.automatictap.autotap.clicker.R

class ActivityEventListBinding(val root: View) {
    /**
     * The non-null types make a layout missing one of these ids fail at construction rather than
     * on first use.
     */
    val loading: View = root.findViewById(R.id.loading)
    val empty: TextView = root.findViewById(R.id.empty)
    val list: RecyclerView = root.findViewById(R.id.list)
    val btnBack: Button = root.findViewById(R.id.btn_back)
    val btnReorder: Button = root.findViewById(R.id.btn_reorder)
    val btnOk: Button = root.findViewById(R.id.btn_ok)
    val btnNew: Button = root.findViewById(R.id.btn_new)

    companion object {
        // Inflated with no parent, so the root's XML layout params aren't applied until it is
        // attached.
        fun inflate(inflater: LayoutInflater) = ActivityEventListBinding(inflater.inflate(R.layout.activity_event_list, null))
    }
}

class ActivityConditionBinding(val root: View) {
    val textAreaAt: TextView = root.findViewById(R.id.text_area_at)
    val imageCondition: ImageView = root.findViewById(R.id.image_condition)
    val seekbarDiffThreshold: SeekBar = root.findViewById(R.id.seekbar_diff_threshold)
    val nativeAdsContainer: ViewGroup = root.findViewById(R.id.native_ads_container)
    val btnDelete: Button = root.findViewById(R.id.btn_delete)
    val btnCancel: Button = root.findViewById(R.id.btn_cancel)
    val btnOk: Button = root.findViewById(R.id.btn_ok)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityConditionBinding(inflater.inflate(R.layout.activity_condition, null))
    }
}
