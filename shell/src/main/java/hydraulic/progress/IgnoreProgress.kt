/*
 * A progress consumer that discards every report it receives.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

/** Drops every report. */
object IgnoreProgress : Progress.Consumer {
    override fun accept(progress: Progress) {}
}
