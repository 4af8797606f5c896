package hydraulic.conveyor.app

import jakarta.inject.Scope

/** Tasks built once per configured Mac machine. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class MacScope
