/*
 * Holds typed references to the views of two screens. EventConfigBinding only receives views that
 * were found elsewhere; it keeps the parameters marked val as properties and accepts the others
 * without storing them. ActivityActionBinding inflates the action layout itself and looks up each
 * child by id once, when it is constructed.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.ixdemex.automatictap.autotap.clicker.R

class EventConfigBinding(
    val root: RelativeLayout,
    val btnBack: ImageView,
    val btnCancel: Button,
    val btnHelp: ImageView,
    val btnOk: Button,
    val editName: EditText,
    val editStopAfter: EditText,
    grBn: LinearLayout,
    headerBar: CardView,
    include: View,
    layoutAfter: LinearLayout,
    val layoutConditionOperator: LinearLayout,
    val listActions: RecyclerView,
    val listConditions: RecyclerView,
    val textConditionOperatorDesc: TextView,
    tvTitle: TextView,
)

class ActivityActionBinding(val root: View) {
    val editName: EditText = root.findViewById(R.id.edit_name)
    val btnPosition: Button = root.findViewById(R.id.btn_position)
    val nativeAdsContainer: ViewGroup = root.findViewById(R.id.native_ads_container)
    val btnDelete: Button = root.findViewById(R.id.btn_delete)
    val btnCancel: Button = root.findViewById(R.id.btn_cancel)
    val btnOk: Button = root.findViewById(R.id.btn_ok)

    companion object {
        // With a null parent, the layout_ attributes on the layout's root are not applied when
        // inflating, so the root gets its size from wherever it is later attached.
        fun inflate(inflater: LayoutInflater) = ActivityActionBinding(inflater.inflate(R.layout.activity_action, null))
    }
}
