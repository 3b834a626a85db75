/*
 * Defines plain message classes passed over EventBus between screens: an event to configure, a
 * finished or deleted action, a captured area with its image, and condition picks, completions and
 * deletions. ConditionConfig is another name for ConditionSelected.
 */
package bus

import android.graphics.Bitmap
import android.graphics.Rect
import com.ixdemex.clicker.database.domain.Action
import com.ixdemex.clicker.database.domain.Condition
import com.ixdemex.clicker.database.domain.Event

class EventConfigure(val event: Event)

class ActionComplete(val action: Action, val index: Int)

class DeleteAction(val action: Action)

class ConditionCapture(val area: Rect, val bitmap: Bitmap)

class ConditionComplete(val condition: Condition, val index: Int)

class ConditionSelected(val condition: Condition, val index: Int)

typealias ConditionConfig = ConditionSelected

class DeleteCondition(val condition: Condition)
