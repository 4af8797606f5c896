package hydraulic.factory.tasks

/**
 * Marks a nullable `var` holding a task as an optional dependency: if that task is unavailable the field is set to
 * null and the task holding it is built without it.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class OptionalDependency
