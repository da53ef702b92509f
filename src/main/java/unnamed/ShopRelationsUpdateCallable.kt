/*
 * Rebuilds shop relations in the default Realm within one transaction. Id 0 runs
 * ProviderUpdateShopsRelationsTransaction and id 1 runs
 * ShoppingCenterUpdateShopsRelationsTransaction; any other id throws NullPointerException. Realm
 * is opened through use, so the instance is closed even when the transaction fails. Neither branch
 * takes outside data, so the two shared instances are enough.
 */
package unnamed

import cz.raldaria.eventmobile.model.repository.ProviderUpdateShopsRelationsTransaction
import cz.raldaria.eventmobile.model.repository.ShoppingCenterUpdateShopsRelationsTransaction
import io.realm.Realm
import java.util.concurrent.Callable

class ShopRelationsUpdateCallable (
	private val id: Int,
) : Callable<Unit> {
	companion object {
		@JvmField val INSTANCE0: ShopRelationsUpdateCallable = ShopRelationsUpdateCallable(0)
		@JvmField val INSTANCE1: ShopRelationsUpdateCallable = ShopRelationsUpdateCallable(1)
	}
	override fun call() {
		when (id) {
			0 -> Realm.getDefaultInstance().use { realm -> realm.executeTransaction(ProviderUpdateShopsRelationsTransaction) }
			1 -> Realm.getDefaultInstance().use { realm -> realm.executeTransaction(ShoppingCenterUpdateShopsRelationsTransaction) }
			else -> throw NullPointerException()
		}
	}
}
