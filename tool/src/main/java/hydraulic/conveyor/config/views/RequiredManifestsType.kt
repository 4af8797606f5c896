package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the WindowsConfig.Manifests type of the Windows manifests section.
 */
class RequiredManifestsType : TypeHolder<WindowsConfig.Manifests, Type>()
