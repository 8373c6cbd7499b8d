/*
 * Logs the start of each piece of work and then, through the Running handle that begin returns,
 * its single outcome. Running is an inner class, so each handle writes through the notifier that
 * began it.
 */
package com.altatix.notification

import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger

/** Tells how each piece of work goes; this program's notifier writes it to the log. */
class Notifier {
    private val log = Logger.getLogger(Notifier::class.java.name)

    /** Begins [work]; the handle ends it once. */
    fun begin(work: Work): Running {
        log.info("Began ${work.source}: ${work.title} in ${work.workspace}")
        return Running(work)
    }

    /** A piece of work that has begun. */
    inner class Running internal constructor(private val work: Work) {
        private val ended = AtomicBoolean()

        /** Ends the work as done, with what it made. */
        fun done(summary: String) = end("done: $summary")

        /** Ends the work as failed, with the reason. */
        fun failed(reason: FailureReason) = end("failed: ${reason.message}")

        /** Ends the work as cancelled. */
        fun cancelled() = end("cancelled")

        private fun end(how: String) {
            // compareAndSet lets only the first of done, failed or cancelled write to the log,
            // even when threads race; later calls on the same handle do nothing.
            if (ended.compareAndSet(false, true)) log.info("${work.title} $how")
        }
    }
}
