package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import hydraulic.utils.error.UserError

/** A view over the whole config ([outerConfig]) loaded from the file with [initialOrigin]. */
abstract class BaseConfigView(val outerConfig: Config, val initialOrigin: ConfigOrigin) {
    companion object {
        /** Runs [block], rethrowing config errors as a [UserError] whose message starts with the file name. */
        fun <T> rethrowErrors(fileName: String, block: () -> T): T = try {
            block()
        } catch (e: ConfigException) {
            throw UserError("$fileName: ${e.message}", e)
        } catch (e: IllegalArgumentException) {
            // Argument and state exceptions thrown while reading are reported the same way, so
            // they also name the config file instead of surfacing as internal errors.
            throw UserError("$fileName: ${e.message}", e)
        } catch (e: IllegalStateException) {
            throw UserError("$fileName: ${e.message}", e)
        }
    }
}
