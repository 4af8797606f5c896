package hydraulic.progress

import hydraulic.types.progress.Progress

/** Prints each report as a line of plain text on standard out, for terminals that can't redraw. */
class ProgressPrinter : Progress.Consumer {
    override fun accept(progress: Progress) {
        // One line per report; nothing is redrawn or overwritten.
        println(progress.immutableReport().describe())
    }
}
