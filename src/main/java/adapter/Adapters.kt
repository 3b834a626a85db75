/*
 * Feeds RecyclerViews with plain text rows for an event's actions and conditions, each list ending
 * with a "+" row. The shared base keeps the items, reports one more row than it holds, and flips
 * an edit-mode flag when the last row is clicked. The action adapter also lets rows be dragged up
 * and down and reports the new order once a drag ends. The condition adapter asks its caller to
 * load each condition's image and shows it above the threshold text.
 */
package adapter

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ixdemex.clicker.database.domain.Action
import com.ixdemex.clicker.database.domain.Condition
import kotlinx.coroutines.Job

/** A list of items with a "+" at its end that turns edit mode on and off. */
abstract class EditListAdapter<T>(private val setEditMode: (Boolean) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Protected so subclasses can reorder it in place during drags.
     */
    protected val items = mutableListOf<T>()
    private var editMode = false

    /**
     * Replaces the contents and redraws every row, the "+" row included.
     */
    fun submitList(list: List<T>) {
        items.clear()
        items += list
        notifyDataSetChanged()
    }

    /**
     * One extra position for the trailing "+" row; with no items the list shows only "+".
     */
    override fun getItemCount() = items.size + 1

    /**
     * Every row, items and "+" alike, is a bare TextView, so one view type serves all positions.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as TextView
        // Views are recycled, so a drawable left by a condition row is cleared before rebinding.
        view.setCompoundDrawables(null, null, null, null)
        // Item rows go to the subclass and stop here; only position items.size falls through to
        // the "+" row.
        if (position < items.size) return bind(view, position, items[position])
        view.text = "+"
        view.setOnClickListener {
            // The flag lives in the adapter, so each tap flips it and passes the new value on; the
            // first tap turns false into true.
            editMode = !editMode
            setEditMode(editMode)
        }
    }

    abstract fun bind(view: TextView, index: Int, item: T)
}

class ActionAdapter(
    setEditMode: (Boolean) -> Unit,
    private val clickAction: (Int, Action) -> Unit,
    private val actionsOrderChanged: (List<Action>) -> Unit,
) : EditListAdapter<Action>(setEditMode) {
    /**
     * Drags are allowed up and down only; the swipe directions are 0, so swiping rows away is off.
     */
    val dragCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // The "+" row sits at index items.size and can't be a drop target, which keeps it
            // last.
            if (target.adapterPosition == items.size) return false
            // The data moves before the views are notified, so both agree; dragging 0 onto 2 turns
            // [a, b, c] into [b, c, a].
            items.add(target.adapterPosition, items.removeAt(viewHolder.adapterPosition))
            notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        // Runs when the drag ends, so callers get one copy of the final order rather than one per
        // step.
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            actionsOrderChanged(items.toList())
        }
    }

    /**
     * The touch helper is attached whenever the adapter joins a RecyclerView, so callers need no
     * extra setup for drags.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) = ItemTouchHelper(dragCallback).attachToRecyclerView(recyclerView)

    override fun bind(view: TextView, index: Int, item: Action) {
        view.text = item.name
        view.setOnClickListener { clickAction(index, item) }
    }
}

class ConditionAdapter(
    setEditMode: (Boolean) -> Unit,
    private val clickCondition: (Int, Condition) -> Unit,
    private val onConditionImageLoadRequested: (Condition, (Bitmap?) -> Unit) -> Job?,
) : EditListAdapter<Condition>(setEditMode) {
    override fun bind(view: TextView, index: Int, item: Condition) {
        // The row text is the condition's threshold number.
        view.text = "${item.threshold}"
        view.setOnClickListener { clickCondition(index, item) }
        // The caller runs the load and may return a Job; the result is applied through view.post
        // so it reaches the view on the main thread even when loaded elsewhere, and a null image
        // clears the top drawable.
        onConditionImageLoadRequested(item) { image ->
            view.post { view.setCompoundDrawablesWithIntrinsicBounds(null, image?.let { BitmapDrawable(view.resources, it) }, null, null) }
        }
    }
}
