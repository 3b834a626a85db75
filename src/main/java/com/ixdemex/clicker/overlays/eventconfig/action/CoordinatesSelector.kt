/*
 * Holds the points picked for an action: one for a click, two for a swipe; any of them may be
 * null.
 */
package com.ixdemex.clicker.overlays.eventconfig.action

import android.graphics.Point

sealed class CoordinatesSelector {
    class One(val point: Point?) : CoordinatesSelector()

    class Two(val start: Point?, val end: Point?) : CoordinatesSelector()
}
