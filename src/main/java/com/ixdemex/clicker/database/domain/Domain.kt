/*
 * Defines the parcelable records the app stores and passes between screens: a scenario, an event
 * with its conditions and actions, a condition on a screen area, and a click or swipe action.
 * Scenario and Action print as their names, which lists and dialogs show. An Event with id 0 is
 * one not yet saved.
 */
package com.ixdemex.clicker.database.domain

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Scenario(val id: Long, val name: String) : Parcelable {
    override fun toString() = name
}

/** An event of a scenario; conditionOperator is 0 when all conditions must match, 1 when one is enough. */
@Parcelize
data class Event(
    val id: Long = 0,
    val scenarioId: Long,
    val name: String = "",
    val stopAfter: Int? = null,
    val conditionOperator: Int = 0,
    val priority: Int = 0,
    val conditions: List<Condition> = emptyList(),
    val actions: List<Action> = emptyList(),
) : Parcelable

/**
 * A condition keeps its image either as a saved file path or, before saving, as an in-memory
 * bitmap.
 */
@Parcelize
data class Condition(
    val eventId: Long,
    val area: Rect,
    val threshold: Int,
    val path: String? = null,
    val bitmap: Bitmap? = null,
) : Parcelable

/**
 * Sealed, so a when over Click and Swipe needs no else branch; the final toString makes both show
 * their name.
 */
sealed class Action : Parcelable {
    abstract val name: String

    final override fun toString() = name

    @Parcelize
    data class Click(override val name: String, val point: Point) : Action()

    @Parcelize
    data class Swipe(override val name: String, val from: Point, val to: Point) : Action()
}
