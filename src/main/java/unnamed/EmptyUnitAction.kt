/*
 * Does nothing when invoked. It is shared through two static instances with ids 0 and 1, and any
 * other id throws NullPointerException.
 */
package unnamed


class EmptyUnitAction (
	private val id: Int,
) : Function0<Unit> {
	companion object {
		@JvmField val INSTANCE0: EmptyUnitAction = EmptyUnitAction(0)
		@JvmField val INSTANCE1: EmptyUnitAction = EmptyUnitAction(1)
	}
	override fun invoke() {
		when (id) {
			0 -> ({})()
			1 -> ({})()
			else -> throw NullPointerException()
		}
	}
}
