/*
 * Function object that always returns the fixed build-start message text.
 */
package hydraulic.conveyor.app

object StartingBuildMessage : () -> String {
	override fun invoke(): String = "Starting build"
}
