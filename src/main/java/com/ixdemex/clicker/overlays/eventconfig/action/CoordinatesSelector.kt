package com.ixdemex.clicker.overlays.eventconfig.action

import android.graphics.Point

/** The points picked on a screen image: one for a click, two for a swipe. */
sealed class CoordinatesSelector {
    class One(val point: Point?) : CoordinatesSelector()

    class Two(val start: Point?, val end: Point?) : CoordinatesSelector()
}
