package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the Config type of a required config section.
 */
class MsixRequiredConfigType : TypeHolder<Config, Type>()
