package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the SiteConfig type of the site section.
 */
class RequiredSiteConfigTypeHolder : TypeHolder<SiteConfig, Type>()
