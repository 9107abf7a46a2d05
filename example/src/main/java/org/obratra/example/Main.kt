/*
 * Demonstrates three kinds of binding on one multimodel store. The first follows a field of the
 * Counter, the second a selector over the Profile model through a SelectorStore, and the third a
 * selector over the whole state that computes evenness. Each reader prints when it composes or
 * recomposes, so the output shows which readers each dispatch reaches.
 */
package org.obratra.example

import androidx.compose.runtime.Composable
import org.obratra.ReducerStore
import org.obratra.TypedStore
import org.obratra.compose.SelectorStore
import org.obratra.compose.multimodel.fieldState
import org.obratra.compose.multimodel.fieldStateOf
import org.obratra.compose.selectorState
import org.obratra.headless.headless
import org.obratra.multimodel.ModelState

data class Counter(val count: Int)
data class Profile(val name: String)

@Composable
fun CountText(store: TypedStore<ModelState, Any>) = println("  count: ${store.fieldState(Counter::count).value}")

@Composable
fun NameText(store: SelectorStore<ModelState>) =
    println("  name: ${store.fieldStateOf(Profile::class) { it.name }.value}")

/**
 * The count going from 0 to 1 makes this false, and going from 1 to 2 makes it true, so this
 * reader reprints on both increments.
 */
@Composable
fun EvenText(store: TypedStore<ModelState, Any>) =
    println("  even: ${store.selectorState { it.get<Counter>().count % 2 == 0 }.value}")

/** Composes three readers of one store with no UI, then dispatches; each reader prints when it (re)composes. */
fun main() {
    val store = ReducerStore<ModelState, Any>(ModelState(listOf(Counter(0), Profile("Ada")))) { state, action ->
        when (action) {
            "increment" -> state + Counter(state.get<Counter>().count + 1)
            is Profile -> state + action
            else -> state
        }
    }
    /**
     * NameText binds through this SelectorStore and the other readers take the store directly.
     */
    val selectorStore = SelectorStore(store)
    headless({
        CountText(store)
        NameText(selectorStore)
        EvenText(store)
    }) {
        // The first Profile("Grace") changes the name from "Ada" and reprints NameText. The second
        // leaves the name equal, so no reader prints. Each "increment" reprints the count and even
        // readers.
        for (action in listOf("increment", Profile("Grace"), Profile("Grace"), "increment")) {
            println("dispatch $action")
            store.dispatch(action)
            frame()
        }
    }
}
