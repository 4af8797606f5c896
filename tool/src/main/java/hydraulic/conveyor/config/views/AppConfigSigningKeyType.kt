package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the String type of the signing key words.
 */
class AppConfigSigningKeyType : TypeHolder<String, Type>()
