// Stand-in for androidx.viewbinding.ViewBindings (not served on the registry).
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

object ViewBindings {
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) rootView.getChildAt(i).findViewById<T>(id)?.let { return it }
        return null
    }
}
