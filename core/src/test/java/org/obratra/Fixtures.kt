/*
 * Shared test fixtures: two reducer stores, a wrapper that counts subscribers, and two helpers
 * that compose a reader headlessly and record each value it produced. follow also checks that
 * leaving composition releases every subscription. changedBeforeMount dispatches during the first
 * composition, before it is applied.
 */
package org.obratra

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import kotlin.test.assertEquals
import org.obratra.headless.headless
import org.obratra.multimodel.ModelState

data class Point(val x: Int, val y: Int)

/** A store of a [Point] whose actions "x" and "y" step that coordinate. */
fun pointStore() = ReducerStore<Point, Any>(Point(0, 0)) { point, action ->
    when (action) {
        "x" -> point.copy(x = point.x + 1)
        "y" -> point.copy(y = point.y + 1)
        else -> point
    }
}

data class Counter(val count: Int)
data class Name(val name: String)

/** A store of a [Counter] and a [Name]: "inc" steps the counter, a [Name] replaces the name. */
fun modelStore() = ReducerStore<ModelState, Any>(ModelState(listOf(Counter(0), Name("a")))) { state, action ->
    when (action) {
        "inc" -> state + Counter(state.get<Counter>().count + 1)
        is Name -> state + action
        else -> state
    }
}

/** A [TypedStore] that counts its subscriptions. */
class CountingStore<S>(private val store: TypedStore<S, Any>) : TypedStore<S, Any> by store {
    var subscribers = 0

    override fun subscribe(listener: () -> Unit): () -> Unit {
        subscribers++
        val unsubscribe = store.subscribe(listener)
        // The count drops when the returned function is called, so it equals subscriptions taken
        // minus subscriptions released.
        return { subscribers--; unsubscribe() }
    }
}

/**
 * Composes [read], dispatches each of [actions] with a frame after it, then leaves composition and checks that
 * no subscription is left. Returns what [read] gave at each (re)composition.
 */
fun follow(store: CountingStore<*>, read: @Composable () -> Any?, vararg actions: Any): List<Any?> {
    val shown = mutableStateOf(true)
    val seen = mutableListOf<Any?>()
    // The content reads shown, so setting it to false removes read from composition and disposes
    // of its bindings.
    headless({ if (shown.value) seen += read() }) {
        for (action in actions) {
            store.dispatch(action)
            frame()
        }
        shown.value = false
        frame()
        // Zero subscribers here proves that leaving composition released every store subscription
        // taken by read.
        assertEquals(0, store.subscribers)
    }
    return seen
}

/** What [read] gives at each (re)composition when "x" is dispatched after its first composition, before mount. */
fun changedBeforeMount(store: TypedStore<Point, Any>, read: @Composable () -> Any?): List<Any?> {
    val seen = mutableListOf<Any?>()
    headless({
        seen += read()
        // The dispatch happens only on the first composition. A reader that missed it would leave
        // seen with a single entry.
        if (seen.size == 1) store.dispatch("x")
    }) { frame() }
    return seen
}
