/*
 * Function object that counts down the given latch once per call.
 */
package hydraulic.conveyor.app

import java.util.concurrent.CountDownLatch

class CountDownAction(private val latch: CountDownLatch) : () -> Unit {
	override fun invoke() {
		latch.countDown()
	}
}
