/*
 * Turns a list of arrow-syntax entries into a map, splitting each entry with splitArrow into one
 * key and value pair; an empty list yields an empty map.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.text.splitArrow
import hydraulic.utils.error.UserError

internal object ArrowSymlinkParser : (List<String>) -> Map<String, String> {
    override fun invoke(conf: List<String>): Map<String, String> =
        conf.associate {
            val pair = try {
                it.splitArrow(true)
            } catch (e: Throwable) {
                // A UserError from splitArrow is passed on as it is, so its own message reaches
                // the user unchanged.
                if (e is UserError) throw e
                // Parse failures are reported to the user as a UserError.
                if (e is IllegalArgumentException) throw UserError("Couldn't parse arrow syntax", e)
                throw e
            }
            pair.first to pair.second
        }
}
