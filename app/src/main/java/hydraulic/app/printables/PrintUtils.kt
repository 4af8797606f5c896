/*
 * Prints info, warning and error notices to stdout and logs the same message. warnOnce suppresses
 * repeated warnings by their text.
 */
package hydraulic.app.printables

import hydraulic.types.printables.Notice

import java.util.Collections

import kotlin.jvm.JvmOverloads

import org.tinylog.kotlin.Logger

/**
 * The set is process-wide and never cleared, and is synchronized for concurrent callers.
 */
private val warnedAlready = Collections.synchronizedSet(hashSetOf<String>())

object PrintUtils {
@JvmStatic
fun printInfo(message: CharSequence) {
   println(Notice.Info(message))
   Logger.info(message)
}

@JvmStatic
fun printWarning(message: CharSequence) {
   println(Notice.Warning(message))
   Logger.warn(message)
}

@JvmStatic
@JvmOverloads
fun printError(message: CharSequence, throwable: Throwable? = null) {
   println(Notice.Error(message))
   if (throwable != null) {
      Logger.error(throwable, message.toString())
   } else {
      Logger.error(message)
   }
}

@JvmStatic
fun warnOnce(message: CharSequence) {
   // add returns false for text already seen, so warning "x" twice prints it once.
   if (warnedAlready.add(message.toString())) {
      printWarning(message)
   }
}
}
