package hydraulic.conveyor.win

import hydraulic.kotlin.utils.TypeHolder

/**
 * Captures the nullable String type so a missing key reads as null rather than throwing.
 */
internal class RequiredStringTypeHolder1 : TypeHolder<String?>()
