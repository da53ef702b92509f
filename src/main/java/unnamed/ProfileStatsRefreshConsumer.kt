/*
 * Refreshes the ProfileActivity statistics when a refresh event arrives. All three ids behave the
 * same way: the value must be a Pair<Int, Int>, and setUpStats runs only when its first element is
 * -1. For example, (-1, 5) triggers a refresh, while (3, 5) is ignored. Other ids throw
 * NullPointerException.
 */
package unnamed

import cz.raldaria.eventmobile.activity.settings.ProfileActivity
import io.reactivex.functions.Consumer

class ProfileStatsRefreshConsumer (
	private val id: Int,
	private val capture: Any,
) : Consumer<Any?> {
	override fun accept(refreshData: Any?) {
		when (id) {
			0 -> ({ refreshData: Pair<Int, Int> ->
				val id: Int = refreshData.first
				if (id == -1) {
					(capture as ProfileActivity).setUpStats()
				}
			}).invoke(refreshData as Pair<Int, Int>)
			1 -> ({ refreshData: Pair<Int, Int> ->
				val id: Int = refreshData.first
				if (id == -1) {
					(capture as ProfileActivity).setUpStats()
				}
			}).invoke(refreshData as Pair<Int, Int>)
			2 -> ({ refreshData: Pair<Int, Int> ->
				val id: Int = refreshData.first
				if (id == -1) {
					(capture as ProfileActivity).setUpStats()
				}
			}).invoke(refreshData as Pair<Int, Int>)
			else -> throw NullPointerException()
		}
	}
}
