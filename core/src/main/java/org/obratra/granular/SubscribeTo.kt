/*
 * Turns the store's argument-less notifications into callbacks that receive the old and the new
 * value. A Selection keeps the last selected value and compares each new selection with equals.
 * The extension subscribeTo gives every selection its own store subscription.
 * SelectorSubscriptions instead registers one listener that checks all of its selections, and
 * drops that listener when the last selection is removed.
 */
package org.obratra.granular

import java.util.concurrent.CopyOnWriteArrayList
import org.obratra.TypedStore

/** One subscribed selection: reports its selected value's changes by equals. */
private class Selection<S, F>(
    private val selector: (S) -> F,
    state: S,
    private val listener: (F, F) -> Unit,
) {
    /**
     * The value is seeded from the state at creation, so only later differences are reported.
     */
    private var last: F = selector(state)

    /**
     * There is no earlier value, so the initial call reports the current value as both old and
     * new.
     */
    fun dispatchInitial() = listener(last, last)

    fun check(state: S) {
        val new = selector(state)
        // Equal values are skipped even when they are distinct instances. If x steps from 0 to 1,
        // (0, 1) is reported; if a later dispatch leaves x at 1, nothing is reported.
        if (new != last) {
            val old = last
            // last is updated before the listener runs. A listener that dispatches from inside the
            // callback therefore compares against the new value and does not report the same
            // change twice.
            last = new
            listener(old, new)
        }
    }
}

/**
 * Calls [listener] with the old and the new value whenever [selector] picks a value not equal to the last one;
 * with [initialDispatch], once at once with the current value. Returns the unsubscribe.
 */
fun <S, F> TypedStore<S, *>.subscribeTo(
    selector: (S) -> F,
    initialDispatch: Boolean,
    listener: (F, F) -> Unit,
): () -> Unit {
    val selection = Selection(selector, state, listener)
    val unsubscribe = subscribe { selection.check(state) }
    if (initialDispatch) selection.dispatchInitial()
    return unsubscribe
}

/**
 * Selections subscribed through one instance share one subscription to [store], taken while one is
 * subscribed and released with the last.
 */
class SelectorSubscriptions<S>(private val store: TypedStore<S, *>) {
    private val selections = CopyOnWriteArrayList<Selection<S, *>>()
    private var unsubscribe: (() -> Unit)? = null

    /** As [TypedStore.subscribeTo], through the shared subscription. */
    fun <F> subscribeTo(selector: (S) -> F, initialDispatch: Boolean, listener: (F, F) -> Unit): () -> Unit {
        val selection = Selection(selector, store.state, listener)
        selections += selection
        // The store listener is taken for the first selection and reused by the rest. On each
        // dispatch it reads store.state once per selection.
        if (unsubscribe == null) {
            unsubscribe = store.subscribe { selections.forEach { it.check(store.state) } }
        }
        if (initialDispatch) selection.dispatchInitial()
        return {
            // remove fails on a second call, so repeating an unsubscribe does nothing. When this
            // removal empties the list, the store subscription is released and the field is
            // cleared, so the next subscribeTo takes a fresh one.
            if (selections.remove(selection) && selections.isEmpty()) {
                unsubscribe?.invoke()
                unsubscribe = null
            }
        }
    }
}
