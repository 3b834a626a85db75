/*
 * Shows a titled AlertDialog listing choices by their toString text and passes the tapped one
 * back.
 */
package choice

import android.content.Context
import androidx.appcompat.app.AlertDialog

class DialogChoice<T>(
    private val context: Context,
    private val titleRes: Int,
    private val choices: List<T>,
    private val onChoice: (T) -> Unit,
) {
    /**
     * The tapped row's index picks from the same list, so labels and values stay aligned.
     */
    fun show(): AlertDialog = AlertDialog.Builder(context)
        .setTitle(titleRes)
        .setItems(choices.map { "$it" }.toTypedArray()) { _, which -> onChoice(choices[which]) }
        .show()
}
