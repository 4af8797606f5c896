package hydraulic.conveyor.config.views

/**
 * Two spellings of the same prefix, with and without the hyphen.
 */
const val SELF_SIGNING_PREFIX_1 = "self-signed by "

const val SELF_SIGNING_PREFIX_2 = "self signed by "
