/*
 * Provides two shared no-op actions; invoking INSTANCE0 or INSTANCE1 has no effect. An instance
 * built with another id throws NullPointerException.
 */
package unnamed


class EmptyUnitAction2 (
	private val id: Int,
) : Function0<Unit> {
	companion object {
		@JvmField val INSTANCE0: EmptyUnitAction2 = EmptyUnitAction2(0)
		@JvmField val INSTANCE1: EmptyUnitAction2 = EmptyUnitAction2(1)
	}
	override fun invoke() {
		when (id) {
			0 -> ({})()
			1 -> ({})()
			else -> throw NullPointerException()
		}
	}
}
