/*
 * Checks the core layer without Compose. It covers raw store subscriptions, subscribeTo on a
 * single selection with and without the initial call, and the lifetime of the shared subscription
 * inside SelectorSubscriptions.
 */
package org.obratra

import kotlin.test.Test
import kotlin.test.assertEquals
import org.obratra.granular.SelectorSubscriptions
import org.obratra.granular.subscribeTo

class CoreTest {
    @Test
    fun storeAndSubscribeToReportEachDispatchAndOnlyChangesOfTheSelection() {
        val store = pointStore()
        var told = 0
        val seen = mutableListOf<Pair<Int, Int>>()
        val unsubscribe = store.subscribe { told++ }
        val off = store.subscribeTo(Point::x, initialDispatch = false) { old, new -> seen += old to new }
        // "y" reaches the plain listener but leaves x at 0, so seen stays empty. "x" then moves x
        // from 0 to 1 and records (0, 1).
        store.dispatch("y")
        store.dispatch("x")
        unsubscribe()
        off()
        // After both unsubscribes, this dispatch makes x 2 but reaches neither listener. That is
        // why told is 2 and seen holds one pair.
        store.dispatch("x")
        assertEquals(Point(2, 1), store.state)
        assertEquals(2, told)
        assertEquals(listOf(0 to 1), seen)
    }

    @Test
    fun initialDispatchReportsTheCurrentValueAtOnce() {
        val store = pointStore()
        // x is already 1 when subscribing, so the initial call reports (1, 1). The y selection
        // reports (0, 0).
        store.dispatch("x")
        val seen = mutableListOf<Pair<Int, Int>>()
        store.subscribeTo(Point::x, true) { old, new -> seen += old to new }
        SelectorSubscriptions(store).subscribeTo(Point::y, true) { old, new -> seen += old to new }
        assertEquals(listOf(1 to 1, 0 to 0), seen)
    }

    @Test
    fun selectorSubscriptionsShareOneStoreSubscriptionReleasedWithTheLast() {
        val store = CountingStore(pointStore())
        val subscriptions = SelectorSubscriptions(store)
        val xs = mutableListOf<Int>()
        val ys = mutableListOf<Int>()
        val offX = subscriptions.subscribeTo(Point::x, false) { _, new -> xs += new }
        val offY = subscriptions.subscribeTo(Point::y, false) { _, new -> ys += new }
        assertEquals(1, store.subscribers)
        store.dispatch("x")
        offX()
        // The first "x" adds 1 to xs. After offX, the next "x" (x becomes 2) is not recorded, and
        // "y" adds 1 to ys. The store subscription stays, because offY still holds it.
        store.dispatch("x")
        store.dispatch("y")
        assertEquals(listOf(1), xs)
        assertEquals(listOf(1), ys)
        assertEquals(1, store.subscribers)
        offY()
        assertEquals(0, store.subscribers)
        // After the release, this selection takes a fresh store subscription seeded at x = 2, so
        // the next "x" records 3.
        subscriptions.subscribeTo(Point::x, false) { _, new -> xs += new }
        store.dispatch("x")
        assertEquals(listOf(1, 3), xs)
    }
}
