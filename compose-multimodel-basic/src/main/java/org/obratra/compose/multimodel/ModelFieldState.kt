package org.obratra.compose.multimodel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.obratra.TypedStore
import org.obratra.compose.selectorState
import org.obratra.multimodel.ModelState
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/**
 * Observes [property] of the model [M] held in the store's [ModelState].
 */
@Composable
inline fun <reified M, F> TypedStore<ModelState, Any>.fieldState(property: KProperty1<M, F>): State<F> {
    // Remembering by property keeps one selector instance across recompositions; a different
    // property builds a new one.
    return selectorState(remember(property) { { state: ModelState -> property.get(state.get<M>()) } })
}

/**
 * Observes the value picked by [selector] from the model of type [modelClass] held in the store's [ModelState].
 */
@Composable
fun <M : Any, F> TypedStore<ModelState, Any>.fieldStateOf(modelClass: KClass<M>, selector: (M) -> F): State<F> {
    // Keyed on both selector and modelClass, so a selector lambda that is recreated on each
    // recomposition also rebuilds this wrapper.
    return selectorState(remember(selector, modelClass) { { state: ModelState -> selector(state.get(modelClass)) } })
}
