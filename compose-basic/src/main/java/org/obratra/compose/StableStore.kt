package org.obratra.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import kotlin.jvm.JvmInline
import org.obratra.TypedStore

/**
 * A stable [TypedStore] reference.
 *
 * Use in Composables when you need a stable reference for [TypedStore] property during any
 * recomposition steps.
 */
@JvmInline
@Stable
value class StableStore<S : Any>(val value: TypedStore<S, Any>)

@Composable
fun <S : Any> rememberStableStore(store: TypedStore<S, Any>): StableStore<S> {
    /**
     * Keyed on store, so a new wrapper is made only when a different store instance is passed.
     */
    return remember(store) { StableStore(store) }
}
