/*
 * Tests the Compose bindings of a plain point store. Each test composes a reader in a headless
 * composition, dispatches actions and records the value the reader returned at each composition.
 * The first three tests use the follow and changedBeforeMount fixtures, and the last one sends its
 * own frames.
 */
package org.obratra.compose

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

class FieldStateTest {
    @Test
    fun selectorStateFollowsAChangedValueOnly() {
        val store = CountingStore(pointStore())
        // Dispatching "y" leaves x at 0, so no recomposition is recorded. Then "x" moves x to 1,
        // which gives exactly [0, 1].
        assertEquals(listOf(0, 1), follow(store, { store.selectorState { it.x }.value }, "y", "x"))
    }

    @Test
    fun fieldStateFollowsOneProperty() {
        val store = CountingStore(pointStore())
        assertEquals(listOf(0, 1), follow(store, { store.fieldState(Point::x).value }, "y", "x"))
    }

    @Test
    fun aChangeBetweenCompositionAndMountIsCaught() {
        val first = pointStore()
        val second = pointStore()
        assertEquals(listOf(0, 1), changedBeforeMount(first) { first.selectorState { it.x }.value })
        assertEquals(listOf(0, 1), changedBeforeMount(second) { second.fieldState(Point::x).value })
    }

    @Test
    fun rememberStableStoreKeepsTheStoreAcrossRecompositions() {
        val first = pointStore()
        val second = pointStore()
        // The store is snapshot state, so assigning it recomposes the content. The pass counter is
        // read only to force a recomposition while the store is unchanged.
        val store = mutableStateOf(first)
        val pass = mutableIntStateOf(0)
        val seen = mutableListOf<Any>()
        headless({
            pass.intValue
            seen += rememberStableStore(store.value)
        }) {
            pass.intValue++
            frame()
            store.value = second
            frame()
        }
        // Bumping pass recomposes with the same store, so the second entry still equals
        // StableStore(first). Only assigning second yields a different wrapper.
        assertEquals<List<Any>>(listOf(StableStore(first), StableStore(first), StableStore(second)), seen)
    }
}
