/*
 * Shows the names of the scenario's stored events in a dialog. The list is read when the dialog is
 * built, and the tapped index picks from that same list. The chosen event goes to the callback as
 * a copy with id 0.
 */
package eventcopy

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.clicker.database.Database
import events.EventCopyCallback

class EventCopyDialog(private val scenarioId: Long, private val callback: EventCopyCallback) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val events = Database.get(requireContext()).events(scenarioId)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.copy)
            .setItems(events.map { it.name }.toTypedArray()) { _, which -> callback.onEventSelected(events[which].copy(id = 0)) }
            .create()
    }
}
