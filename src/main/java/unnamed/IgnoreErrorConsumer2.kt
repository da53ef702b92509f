/*
 * Discards received errors. Four shared instances, ids 0 to 3, all behave identically: the value
 * is cast to Throwable? and dropped. Null passes the cast, while any other non-Throwable type
 * throws ClassCastException. An instance with an id outside 0 to 3 throws NullPointerException.
 */
package unnamed

import io.reactivex.functions.Consumer

class IgnoreErrorConsumer2 (
	private val id: Int,
) : Consumer<Any?> {
	companion object {
		@JvmField val INSTANCE0: IgnoreErrorConsumer2 = IgnoreErrorConsumer2(0)
		@JvmField val INSTANCE1: IgnoreErrorConsumer2 = IgnoreErrorConsumer2(1)
		@JvmField val INSTANCE2: IgnoreErrorConsumer2 = IgnoreErrorConsumer2(2)
		@JvmField val INSTANCE3: IgnoreErrorConsumer2 = IgnoreErrorConsumer2(3)
	}
	override fun accept(error: Any?) {
		when (id) {
			0 -> ({ error: Throwable? -> }).invoke(error as Throwable?)
			1 -> ({ error: Throwable? -> }).invoke(error as Throwable?)
			2 -> ({ error: Throwable? -> }).invoke(error as Throwable?)
			3 -> ({ error: Throwable? -> }).invoke(error as Throwable?)
			else -> throw NullPointerException()
		}
	}
}
