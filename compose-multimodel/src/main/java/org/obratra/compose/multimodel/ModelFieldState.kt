/*
 * Exposes single fields of models kept in a ModelState as Compose State. Each function wraps a
 * property or selector in a lambda that fetches the model by its class and reads the field. It
 * remembers that lambda across recompositions and passes it to selectorState, along with any
 * subscriptions or key it was given.
 */
package org.obratra.compose.multimodel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.obratra.TypedStore
import org.obratra.compose.SelectorStore
import org.obratra.compose.selectorState
import org.obratra.granular.SelectorSubscriptions
import org.obratra.multimodel.ModelState
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/**
 * Reified M lets the model be fetched without a KClass argument, and the lambda is rebuilt only
 * when the property reference stops being equal.
 */
@Composable
inline fun <reified M : Any, F : Any?> TypedStore<ModelState, Any>.fieldState(
    property: KProperty1<M, F>
): State<F> = selectorState(remember(property) { { state: ModelState -> property.get(state.get<M>()) } })

/**
 * Subscriptions are forwarded to selectorState unchanged and are not a remember key.
 */
@Composable
inline fun <reified M : Any, F : Any?> TypedStore<ModelState, Any>.fieldState(
    subscriptions: SelectorSubscriptions<ModelState>,
    property: KProperty1<M, F>
): State<F> = selectorState(subscriptions, remember(property) { { state: ModelState -> property.get(state.get<M>()) } })

/**
 * Both selector and modelClass are remember keys, so a caller passing a new lambda instance each
 * recomposition gets a new wrapper each time.
 */
@Composable
fun <M : Any, F : Any?> TypedStore<ModelState, Any>.fieldStateOf(
    modelClass: KClass<M>,
    selector: (M) -> F
): State<F> = selectorState(remember(selector, modelClass) { { state: ModelState -> selector(state.get(modelClass)) } })

/**
 * The key goes only to selectorState and has no effect on when the wrapper is rebuilt.
 */
@Composable
fun <M : Any, F : Any?> TypedStore<ModelState, Any>.fieldStateOf(
    key: Any?,
    modelClass: KClass<M>,
    selector: (M) -> F
): State<F> = selectorState(key, remember(selector, modelClass) { { state: ModelState -> selector(state.get(modelClass)) } })

@Composable
fun <M : Any, F : Any?> TypedStore<ModelState, Any>.fieldStateOf(
    subscriptions: SelectorSubscriptions<ModelState>,
    modelClass: KClass<M>,
    selector: (M) -> F
): State<F> = selectorState(subscriptions, remember(selector, modelClass) { { state: ModelState -> selector(state.get(modelClass)) } })

@Composable
fun <M : Any, F : Any?> TypedStore<ModelState, Any>.fieldStateOf(
    subscriptions: SelectorSubscriptions<ModelState>,
    key: Any?,
    modelClass: KClass<M>,
    selector: (M) -> F
): State<F> = selectorState(subscriptions, key, remember(selector, modelClass) { { state: ModelState -> selector(state.get(modelClass)) } })

/**
 * Same lookup, but on a SelectorStore receiver.
 */
@Composable
fun <M : Any, F : Any?> SelectorStore<ModelState>.fieldStateOf(
    modelClass: KClass<M>,
    selector: (M) -> F
): State<F> = selectorState(remember(selector, modelClass) { { state: ModelState -> selector(state.get(modelClass)) } })

@Composable
fun <M : Any, F : Any?> SelectorStore<ModelState>.fieldStateOf(
    key: Any?,
    modelClass: KClass<M>,
    selector: (M) -> F
): State<F> = selectorState(key, remember(selector, modelClass) { { state: ModelState -> selector(state.get(modelClass)) } })
