package hydraulic.conveyor.app

import jakarta.inject.Scope

/** Site-wide tasks that aren't tied to any machine. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class SiteScope
