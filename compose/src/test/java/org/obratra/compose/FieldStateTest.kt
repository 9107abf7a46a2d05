/*
 * Runs each selector, field and keyed binding form over a counting point store. It checks both the
 * values a reader sees and how many store subscriptions it holds. followEach drives the forms
 * without a key through follow. The keyed test changes the key partway through, and the last test
 * varies how many bindings are composed at once.
 */
package org.obratra.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import org.obratra.CountingStore
import org.obratra.Point
import org.obratra.changedBeforeMount
import org.obratra.follow
import org.obratra.headless.headless
import org.obratra.pointStore

/**
 * Every form selects x, so follow's "y" then "x" must give [0, 1] for each of them.
 */
private val selectorForms = listOf<@Composable SelectorStore<Point>.() -> State<Int>>(
    { source.selectorState { it.x } },
    { source.selectorState(subscriptions) { it.x } },
    { selectorState { it.x } },
)

private val fieldForms = listOf<@Composable SelectorStore<Point>.() -> State<Int>>(
    { source.fieldState(Point::x) },
    { source.fieldState(subscriptions, Point::x) },
    { fieldState(Point::x) },
)

/** A selector of the coordinate named [axis], made anew at each call. */
private fun pick(axis: String) = { point: Point -> if (axis == "x") point.x else point.y }

/** The keyed forms, followed by [FieldStateTest.aKeyChangeResubscribesTheNewSelector]. */
private val keyedForms = listOf<@Composable SelectorStore<Point>.(String) -> State<Int>>(
    { axis -> source.selectorState(axis, pick(axis)) },
    { axis -> source.selectorState(subscriptions, axis, pick(axis)) },
    { axis -> selectorState(axis, pick(axis)) },
)

class FieldStateTest {
    // A fresh store and SelectorStore for each form keep subscriber counts apart, since follow
    // asserts zero subscribers at the end.
    private fun followEach(forms: List<@Composable SelectorStore<Point>.() -> State<Int>>) {
        for (form in forms) {
            val store = CountingStore(pointStore())
            val selectorStore = SelectorStore(store)
            assertEquals(listOf(0, 1), follow(store, { selectorStore.form().value }, "y", "x"))
        }
    }

    @Test
    fun eachSelectorStateFormFollowsAChangedValueOnly() = followEach(selectorForms)

    @Test
    fun eachFieldStateFormFollowsOneProperty() = followEach(fieldForms)

    @Test
    fun aChangeBetweenCompositionAndMountIsCaught() {
        val store = pointStore()
        // The first composition reads 0. The "x" dispatched before mount must still reach the
        // reader, which gives [0, 1].
        assertEquals(listOf(0, 1), changedBeforeMount(store) { store.selectorState { it.x }.value })
    }

    @Test
    fun aKeyChangeResubscribesTheNewSelector() {
        for (form in keyedForms) {
            val store = CountingStore(pointStore())
            val selectorStore = SelectorStore(store)
            // The axis is snapshot state, so assigning "y" recomposes the reader with a new key
            // and a y selector.
            val axis = mutableStateOf("x")
            val seen = mutableListOf<Int>()
            headless({ seen += selectorStore.form(axis.value).value }) {
                // Starting from Point(0, 0): "y" makes y 1, but the x reader stays at 0. Switching
                // the key recomposes and reads y as 1. The "x" dispatch must now be ignored, and
                // the second "y" reads 2, which gives [0, 1, 2].
                store.dispatch("y")
                frame()
                axis.value = "y"
                frame()
                store.dispatch("x")
                frame()
                store.dispatch("y")
                frame()
                // A single subscriber after the key change shows that the old selection was
                // released rather than kept beside the new one.
                assertEquals(1, store.subscribers)
            }
            assertEquals(listOf(0, 1, 2), seen)
        }
    }

    @Test
    fun bindingsThroughOneSubscriptionsShareOneStoreSubscription() {
        val store = CountingStore(pointStore())
        val selectorStore = SelectorStore(store)
        // Lowering the bindings count recomposes with fewer repeats, and the bindings that are
        // dropped leave composition.
        val bindings = mutableIntStateOf(2)
        headless({
            repeat(bindings.intValue) {
                selectorStore.selectorState { it.x }.value
                store.fieldState(selectorStore.subscriptions, Point::y).value
            }
        }) {
            // All four bindings go through selectorStore.subscriptions, so the store sees one
            // subscriber until the last binding leaves at zero.
            assertEquals(1, store.subscribers)
            bindings.intValue = 1
            frame()
            assertEquals(1, store.subscribers)
            bindings.intValue = 0
            frame()
            assertEquals(0, store.subscribers)
        }
    }
}
