package org.obratra.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import kotlin.reflect.KProperty1
import org.obratra.TypedStore
import org.obratra.granular.SelectorSubscriptions
import org.obratra.granular.subscribeTo

/**
 * Compose-layer state binding for a selector/property projection.
 *
 * This subscribes through `subscribeTo` and exposes the current selected value
 * through Compose `State`.
 */

/**
 * Keeps Compose state in sync with [selector] and returns its selected value.
 */
@Composable
public fun <S : Any, F> TypedStore<S, Any>.selectorState(selector: (S) -> F): State<F> =
    selectorStateBinding(
        store = this,
        selectorKey = Unit,
        selector = selector,
        subscriptionKey = Unit,
        subscribe = { stableSelector, listener ->
            subscribeTo(stableSelector, false, listener)
        },
    )

/**
 * Keeps Compose state in sync with [selector], resubscribing when [key] changes.
 */
@Composable
public fun <S : Any, F> TypedStore<S, Any>.selectorState(
    key: Any?,
    selector: (S) -> F,
): State<F> =
    selectorStateBinding(
        store = this,
        selectorKey = key,
        selector = selector,
        subscriptionKey = Unit,
        subscribe = { stableSelector, listener ->
            subscribeTo(stableSelector, false, listener)
        },
    )

/**
 * Keeps Compose state in sync with a selector subscribed through [subscriptions].
 */
@Composable
public fun <S : Any, F> TypedStore<S, Any>.selectorState(
    subscriptions: SelectorSubscriptions<S>,
    selector: (S) -> F,
): State<F> =
    selectorStateBinding(
        store = this,
        selectorKey = Unit,
        selector = selector,
        subscriptionKey = subscriptions,
        subscribe = { stableSelector, listener ->
            subscriptions.subscribeTo(stableSelector, false, listener)
        },
    )

/**
 * Keeps Compose state in sync with a selector subscribed through [subscriptions], keyed by [key].
 */
@Composable
public fun <S : Any, F> TypedStore<S, Any>.selectorState(
    subscriptions: SelectorSubscriptions<S>,
    key: Any?,
    selector: (S) -> F,
): State<F> =
    selectorStateBinding(
        store = this,
        selectorKey = key,
        selector = selector,
        subscriptionKey = subscriptions,
        subscribe = { stableSelector, listener ->
            subscriptions.subscribeTo(stableSelector, false, listener)
        },
    )

/**
 * Keeps Compose state in sync with a selector on a [SelectorStore].
 */
@Composable
public fun <S : Any, F> SelectorStore<S>.selectorState(selector: (S) -> F): State<F> =
    source.selectorState(subscriptions = subscriptions, selector = selector)

/**
 * Keeps Compose state in sync with a selector on a keyed [SelectorStore].
 */
@Composable
public fun <S : Any, F> SelectorStore<S>.selectorState(
    key: Any?,
    selector: (S) -> F,
): State<F> =
    source.selectorState(subscriptions = subscriptions, key = key, selector = selector)

/**
 * Keeps Compose state in sync with [property].
 */
@Composable
public fun <S : Any, F> TypedStore<S, Any>.fieldState(property: KProperty1<S, F>): State<F> =
    selectorStateBinding(
        store = this,
        selectorKey = property,
        selector = property::get,
        subscriptionKey = Unit,
        subscribe = { stableSelector, listener ->
            subscribeTo(stableSelector, false, listener)
        },
    )

/**
 * Keeps Compose state in sync with [property] using a selector subscribed through [subscriptions].
 */
@Composable
public fun <S : Any, F> TypedStore<S, Any>.fieldState(
    subscriptions: SelectorSubscriptions<S>,
    property: KProperty1<S, F>,
): State<F> =
    selectorStateBinding(
        store = this,
        selectorKey = property,
        selector = property::get,
        subscriptionKey = subscriptions,
        subscribe = { stableSelector, listener ->
            subscriptions.subscribeTo(stableSelector, false, listener)
        },
    )

/**
 * Keeps Compose state in sync with [property] on a [SelectorStore].
 */
@Composable
public fun <S : Any, F> SelectorStore<S>.fieldState(property: KProperty1<S, F>): State<F> =
    source.fieldState(subscriptions = subscriptions, property = property)

@Composable
private fun <S : Any, F> selectorStateBinding(
    store: TypedStore<S, Any>,
    selectorKey: Any?,
    selector: (S) -> F,
    subscriptionKey: Any?,
    subscribe: (
        stableSelector: (S) -> F,
        listener: (F, F) -> Unit,
    ) -> () -> Unit,
): State<F> {
    // The selector instance is kept until store or selectorKey changes, so a fresh lambda on each
    // recomposition does not resubscribe; values it captures stay frozen until then.
    val rememberedSelector = remember(store, selectorKey) { selector }
    val tick = remember(store, rememberedSelector, subscriptionKey) { mutableIntStateOf(0) }
    // Snapshot taken during composition, before the subscription exists.
    val initial = remember(store, rememberedSelector, subscriptionKey) {
        rememberedSelector(store.state)
    }

    DisposableEffect(store, rememberedSelector, subscriptionKey) {
        // The listener ignores old and new values and only bumps tick, because value is read
        // lazily from the store.
        val unregister = subscribe(rememberedSelector) { _, _ ->
            tick.intValue += 1
        }
        // Catch up on changes made between composition and subscription.
        if (rememberedSelector(store.state) != initial) {
            // The comparison uses equals, so a change that selects an equal value does not
            // recompose.
            tick.intValue += 1
        }
        // The old subscription is removed before a new one is made whenever a key changes or the
        // binding leaves composition.
        onDispose(unregister)
    }

    // The same keys as tick and initial, so the State object is replaced together with the
    // subscription it observes.
    return remember(store, rememberedSelector, subscriptionKey) {
        object : State<F> {
            override val value: F
                get() {
                    // The read is discarded; it only makes snapshot readers of this State depend
                    // on tick, so each listener bump triggers recomposition.
                    tick.intValue
                    // The value is recomputed from the current store state on every read, so a
                    // stale tick never yields a stale value.
                    return rememberedSelector(store.state)
                }
        }
    }
}
