/*
 * Swallows whatever value it receives. Each of the three shared instances casts the value to
 * Throwable? and then does nothing with it. A non-Throwable value makes that cast throw
 * ClassCastException, and an unknown id throws NullPointerException.
 */
package unnamed

import io.reactivex.functions.Consumer

class IgnoreErrorConsumer (
	private val id: Int,
) : Consumer<Any?> {
	companion object {
		@JvmField val INSTANCE0: IgnoreErrorConsumer = IgnoreErrorConsumer(0)
		@JvmField val INSTANCE1: IgnoreErrorConsumer = IgnoreErrorConsumer(1)
		@JvmField val INSTANCE2: IgnoreErrorConsumer = IgnoreErrorConsumer(2)
	}
	override fun accept(error: Any?) {
		when (id) {
			// The nullable cast lets a null value pass and be ignored as well.
			0 -> ({ error: Throwable? -> }).invoke(error as Throwable?)
			1 -> ({ error: Throwable? -> }).invoke(error as Throwable?)
			2 -> ({ error: Throwable? -> }).invoke(error as Throwable?)
			else -> throw NullPointerException()
		}
	}
}
