/*
 * Runs every call form of the multimodel field bindings through one check. The forms call them on
 * the store, on the store with the shared SelectorSubscriptions, with or without a key, or on the
 * SelectorStore itself. Each form is a composable extension on SelectorStore, so its lambda
 * reaches source and subscriptions by name.
 */
package org.obratra.compose.multimodel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlin.test.Test
import kotlin.test.assertEquals
import org.obratra.Counter
import org.obratra.CountingStore
import org.obratra.Name
import org.obratra.compose.SelectorStore
import org.obratra.follow
import org.obratra.modelStore
import org.obratra.multimodel.ModelState

class ModelFieldStateTest {
    private fun followEach(vararg forms: @Composable SelectorStore<ModelState>.() -> State<Int>) {
        for (form in forms) {
            // Each form gets a fresh store, because follow asserts that no subscribers remain.
            // Subscriber counts and state must not carry over from one form to the next.
            val store = CountingStore(modelStore())
            val selectorStore = SelectorStore(store)
            // Name("b") leaves the count at 0 and "inc" steps it to 1, so every form must record
            // [0, 1].
            assertEquals(listOf(0, 1), follow(store, { selectorStore.form().value }, Name("b"), "inc"))
        }
    }

    @Test
    fun fieldStateFollowsAPropertyOfOneModel() = followEach(
        { source.fieldState(Counter::count) },
        { source.fieldState(subscriptions, Counter::count) },
    )

    @Test
    fun eachFieldStateOfFormFollowsASelectorOverAModelClass() = followEach(
        { source.fieldStateOf(Counter::class, Counter::count) },
        { source.fieldStateOf("key", Counter::class, Counter::count) },
        { source.fieldStateOf(subscriptions, Counter::class, Counter::count) },
        { source.fieldStateOf(subscriptions, "key", Counter::class, Counter::count) },
        { fieldStateOf(Counter::class, Counter::count) },
        { fieldStateOf("key", Counter::class, Counter::count) },
    )
}
