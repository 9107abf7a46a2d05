package org.obratra.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import kotlin.reflect.KProperty1
import org.obratra.TypedStore
import org.obratra.granular.subscribeTo

/**
 * Returns a [State] that re-reads [selector] from the [TypedStore] whenever the store notifies
 * subscribers and `selector(state)` produces a non-equal value than last read in this [State]
 */
@Composable
fun <S, F> TypedStore<S, Any>.selectorState(selector: (S) -> F): State<F> {
    val store: TypedStore<S, Any> = this
    // The selector instance is pinned per store so a new lambda on recomposition does not resubscribe.
    val rememberedSelector = remember(store) { selector }
    // Recompose driver, bumped whenever the subscribed selection changes.
    val tick: MutableIntState = remember(store, rememberedSelector) { mutableIntStateOf(0) }
    // Remember the `selector` result at the first composition.
    // Used on mount below to detect a mutation between composition and mount.
    val initial: F = remember(store, rememberedSelector) { rememberedSelector(store.state) }

    DisposableEffect(store, rememberedSelector) {
        // Change notifications only bump tick. The value is always re-read from store.state, never
        // taken from the callback.
        val sub = store.subscribeTo(rememberedSelector, initialDispatch = false) { _, _ ->
            tick.intValue++
        }
        // Re-check the `selector` result on mount.
        if (rememberedSelector(store.state) != initial) {
            // The state changed after composition but before the subscription existed, and
            // initialDispatch = false would never report it.
            tick.intValue++
        }
        // Unsubscribes on leaving composition or when store or rememberedSelector changes, so no
        // stale listener keeps bumping an old tick.
        onDispose { sub() }
    }

    return remember(store, rememberedSelector) {
        object : State<F> {
            override val value: F
                get() {
                    // Reading tick registers a snapshot read, so each bump invalidates whoever
                    // reads value. The number itself is discarded.
                    tick.intValue
                    return rememberedSelector(store.state)
                }
        }
    }
}

/**
 * Returns a [State] that re-reads the [property] of [S] from the [TypedStore] whenever that property's
 * value changes as the store emits events
 */
@Composable
fun <S, F> TypedStore<S, Any>.fieldState(property: KProperty1<S, F>): State<F> {
    val store: TypedStore<S, Any> = this
    val tick: MutableIntState = remember(store, property) { mutableIntStateOf(0) }
    val initial: F = remember(store, property) { property.get(store.state) }

    DisposableEffect(store, property) {
        val sub = store.subscribeTo(property, initialDispatch = false) { _, _ ->
            tick.intValue++
        }
        // Same mount-time re-check as selectorState, comparing against the value read at first
        // composition.
        if (property.get(store.state) != initial) {
            tick.intValue++
        }
        onDispose { sub() }
    }

    // Keyed like tick, so readers keep one State object until store or property changes.
    return remember(store, property) {
        object : State<F> {
            override val value: F
                get() {
                    tick.intValue
                    return property.get(store.state)
                }
        }
    }
}
