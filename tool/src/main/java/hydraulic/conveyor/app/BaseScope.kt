package hydraulic.conveyor.app

import jakarta.inject.Scope

/** Beans shared by every scope of a build: the app config and the build itself. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class BaseScope
