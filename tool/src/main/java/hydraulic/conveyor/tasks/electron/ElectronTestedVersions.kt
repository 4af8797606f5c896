package hydraulic.conveyor.tasks.electron

// Highest version tested should be inclusive.
internal const val LOWEST_VERSION_TESTED = 18
/**
 * Inclusive upper bound, compared against the major version only.
 */
internal const val HIGHEST_VERSION_TESTED = 19
