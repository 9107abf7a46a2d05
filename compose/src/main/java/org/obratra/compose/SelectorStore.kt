/*
 * Pairs a store with one SelectorSubscriptions built from it, so every binding made through this
 * pair shares a single store subscription.
 */
package org.obratra.compose

import org.obratra.TypedStore
import org.obratra.granular.SelectorSubscriptions

/**
 * A store with one [SelectorSubscriptions] over it, shared by the bindings made on this [SelectorStore].
 */
class SelectorStore<S : Any>(val source: TypedStore<S, Any>) {
    val subscriptions: SelectorSubscriptions<S> = SelectorSubscriptions(source)
}
