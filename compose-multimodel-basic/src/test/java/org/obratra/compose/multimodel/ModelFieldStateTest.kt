/*
 * Tests the multimodel bindings on a store holding a Counter and a Name. Each test checks that a
 * reader recomposes only when the value it selects from its own model changes.
 */
package org.obratra.compose.multimodel

import kotlin.test.Test
import kotlin.test.assertEquals
import org.obratra.Counter
import org.obratra.CountingStore
import org.obratra.Name
import org.obratra.follow
import org.obratra.modelStore

class ModelFieldStateTest {
    @Test
    fun fieldStateFollowsAPropertyOfOneModel() {
        val store = CountingStore(modelStore())
        // The Name action leaves the count at 0, so nothing is recorded for it. Only "inc" adds an
        // entry, which gives [0, 1].
        assertEquals(listOf(0, 1), follow(store, { store.fieldState(Counter::count).value }, Name("b"), "inc"))
    }

    @Test
    fun fieldStateOfFollowsASelectorOverAModelClass() {
        val store = CountingStore(modelStore())
        // "inc" leaves the name "a" unchanged, so only the Name action records "b".
        val selected = follow(store, { store.fieldStateOf(Name::class, Name::name).value }, "inc", Name("b"))
        assertEquals(listOf("a", "b"), selected)
    }
}
