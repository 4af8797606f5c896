/*
 * Extends Application with the logging directory and base flags used internally.
 */
package hydraulic.app.impl

import hydraulic.app.Application

import java.nio.file.Path

interface InternalAccess : Application {

    val pathToLogging: Path

    val baseFlags: BaseFlags
}
