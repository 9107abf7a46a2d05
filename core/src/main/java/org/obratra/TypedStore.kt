/*
 * Defines the store contract and a reducer-based implementation. Dispatch replaces the state and
 * then calls every subscriber with no arguments, so listeners must read the new state themselves.
 */
package org.obratra

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A store of state [S] that [dispatch] changes through actions [A], telling its subscribers after each one.
 */
interface TypedStore<S, A> {
    val state: S

    fun dispatch(action: A)

    /** Calls [listener] after each dispatch until the returned unsubscribe is called. */
    fun subscribe(listener: () -> Unit): () -> Unit
}

/**
 * A [TypedStore] whose next state is `reducer(state, action)`.
 */
class ReducerStore<S, A>(initialState: S, private val reducer: (S, A) -> S) : TypedStore<S, A> {
    override var state: S = initialState
        private set
    /**
     * The copy-on-write list lets a listener unsubscribe or subscribe during dispatch without a
     * concurrent-modification failure. Each iteration walks the snapshot taken when it began.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    override fun dispatch(action: A) {
        state = reducer(state, action)
        listeners.forEach { it() }
    }

    override fun subscribe(listener: () -> Unit): () -> Unit {
        listeners += listener
        // remove drops one occurrence, so a lambda that was subscribed twice needs two
        // unsubscribes.
        return { listeners.remove(listener) }
    }
}
