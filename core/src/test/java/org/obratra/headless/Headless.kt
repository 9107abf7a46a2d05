/*
 * Runs the Compose runtime without a UI inside runBlocking. headless makes a frame clock, a
 * recomposer and a composition with a no-op applier, sets the content, runs the script and then
 * disposes of everything. The script calls frame to send snapshot writes and to send frames until
 * nothing is pending. Each recomposition has therefore finished by the time frame returns.
 */
package org.obratra.headless

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * A composition with no UI, run as a UI platform runs an app's: a [Recomposer] on a [BroadcastFrameClock]
 * over an applier that does nothing, since the bindings emit no nodes.
 */
class Headless(private val clock: BroadcastFrameClock, private val recomposer: Recomposer) {
    /**
     * The time rises by one per frame, so each sendFrame gets a distinct, increasing timestamp.
     */
    private var time = 0L

    /** Hands the state changes made so far to the recomposer and sends frames until it has no work left. */
    suspend fun frame() {
        // Writes made outside composition reach the recomposer only once apply notifications are
        // sent.
        Snapshot.sendApplyNotifications()
        do {
            // On runBlocking's single thread, these yields let the recomposer coroutine reach its
            // wait for a frame before the frame is sent. They also let it process the frame
            // afterwards.
            yield()
            clock.sendFrame(++time)
            yield()
        } while (recomposer.hasPendingWork)
    }
}

/** Composes [content], runs [script] against it, then disposes of it. */
fun headless(content: @Composable () -> Unit, script: suspend Headless.() -> Unit) = runBlocking {
    val clock = BroadcastFrameClock()
    // The clock in the context is the frame clock the recomposer awaits frames from.
    withContext(clock) {
        val recomposer = Recomposer(coroutineContext)
        // The recomposer loop runs until the recomposer is cancelled.
        launch { recomposer.runRecomposeAndApplyChanges() }
        val composition = Composition(
            object : AbstractApplier<Unit>(Unit) {
                override fun insertTopDown(index: Int, instance: Unit) {}
                override fun insertBottomUp(index: Int, instance: Unit) {}
                override fun remove(index: Int, count: Int) {}
                override fun move(from: Int, to: Int, count: Int) {}
                override fun onClear() {}
            },
            recomposer,
        )
        // The recomposer runs before the content composes, or it would recompose all of it once at its start.
        yield()
        composition.setContent(content)
        Headless(clock, recomposer).script()
        // Disposing first removes the content and runs its disposal callbacks. Cancelling then
        // ends the recomposer loop, so runBlocking can return.
        composition.dispose()
        recomposer.cancel()
    }
}
