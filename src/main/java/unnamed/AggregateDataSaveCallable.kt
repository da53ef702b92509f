/*
 * Saves one slice of a downloaded AggregateData into the default Realm and reports progress. The
 * id, from 0 to 7, picks the slice: shopping centers, banners, partner banners, webviews,
 * partners, providers, menu items or voucher categories. Each branch opens Realm through use, so
 * the instance is closed even if the transaction throws. It then runs the matching UpdateAll
 * transaction, logs how many items were written, increments the shared AggregateManager.dataDone
 * counter and calls publishProcessingProgress. Any other id throws NullPointerException.
 */
package unnamed

import android.util.Log
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.PartnerBanner
import cz.raldaria.eventmobile.model.repository.BannerUpdateAllTransaction
import cz.raldaria.eventmobile.model.repository.MenuItemUpdateAllTransaction
import cz.raldaria.eventmobile.model.repository.PartnerBannerUpdateAllTransaction
import cz.raldaria.eventmobile.model.repository.PartnerUpdateAllTransaction
import cz.raldaria.eventmobile.model.repository.ProviderUpdateAllTransaction
import cz.raldaria.eventmobile.model.repository.ShoppingCenterUpdateAllTransaction
import cz.raldaria.eventmobile.model.repository.VoucherCategoryUpdateAllTransaction
import cz.raldaria.eventmobile.model.repository.WebViewUpdateAllTransaction
import cz.raldaria.eventmobile.server.manager.aggregate.AggregateManager
import cz.raldaria.eventmobile.server.model.AggregateData
import io.realm.Realm
import java.util.concurrent.Callable

class AggregateDataSaveCallable (
	private val id: Int,
	private val capture: Any,
) : Callable<Unit> {
	override fun call() {
		when (id) {
			0 -> {
				// Only the shopping-center slice first emits a Processing state with the saving
				// title. It needs AggregateManager.mContext to be set, or the !! throws before
				// anything is saved.
				AggregateManager.mProgressPublisher.onNext(AggregateManager.AggregateManagerListener(AggregateManager.mContext!!.getString(R.string.title_saving_shopping_centers), AggregateManager.AggregateState.Processing))
				// The shopping-center transaction also receives AggregateManager.mLocation as it
				// stands when this runs.
				Realm.getDefaultInstance().use { realm -> realm.executeTransaction(ShoppingCenterUpdateAllTransaction((capture as AggregateData).shoppingCenters, AggregateManager.mLocation)) }
				Log.i(AggregateManager::class.java.name, (capture as AggregateData).shoppingCenters.size.toString() + " Shopping centers added!")
				++AggregateManager.dataDone
				AggregateManager.publishProcessingProgress()
			}
			1 -> {
				// This and the remaining slices emit no Processing title of their own. They only
				// count themselves and publish progress.
				Realm.getDefaultInstance().use { realm -> realm.executeTransaction(BannerUpdateAllTransaction((capture as AggregateData).banners)) }
				Log.i(AggregateManager::class.java.name, (capture as AggregateData).banners.size.toString() + " Banners added!")
				++AggregateManager.dataDone
				AggregateManager.publishProcessingProgress()
			}
			2 -> {
				val partnerBanners: ArrayList<PartnerBanner>? = (capture as AggregateData).partnerBanners
				// Partner banners may be null. In that case no transaction runs, the log prints
				// "null Partner banners added!", and dataDone still advances, so the count of
				// finished slices does not depend on the list being present.
				if (partnerBanners != null) Realm.getDefaultInstance().use { realm -> realm.executeTransaction(PartnerBannerUpdateAllTransaction(partnerBanners)) }
				Log.i(AggregateManager::class.java.name, partnerBanners?.size.toString() + " Partner banners added!")
				++AggregateManager.dataDone
				AggregateManager.publishProcessingProgress()
			}
			3 -> {
				Realm.getDefaultInstance().use { realm -> realm.executeTransaction(WebViewUpdateAllTransaction((capture as AggregateData).webviews)) }
				Log.i(AggregateManager::class.java.name, (capture as AggregateData).webviews.size.toString() + " Webviews added!")
				++AggregateManager.dataDone
				AggregateManager.publishProcessingProgress()
			}
			4 -> {
				Realm.getDefaultInstance().use { realm -> realm.executeTransaction(PartnerUpdateAllTransaction((capture as AggregateData).partners)) }
				Log.i(AggregateManager::class.java.name, (capture as AggregateData).partners.size.toString() + " Partners added!")
				++AggregateManager.dataDone
				AggregateManager.publishProcessingProgress()
			}
			5 -> {
				Realm.getDefaultInstance().use { realm -> realm.executeTransaction(ProviderUpdateAllTransaction((capture as AggregateData).providers)) }
				Log.i(AggregateManager::class.java.name, (capture as AggregateData).providers.size.toString() + " Providers added!")
				++AggregateManager.dataDone
				AggregateManager.publishProcessingProgress()
			}
			6 -> {
				Realm.getDefaultInstance().use { realm -> realm.executeTransaction(MenuItemUpdateAllTransaction((capture as AggregateData).menuItems)) }
				Log.i(AggregateManager::class.java.name, (capture as AggregateData).menuItems.size.toString() + " Menuitems added!")
				++AggregateManager.dataDone
				AggregateManager.publishProcessingProgress()
			}
			7 -> {
				Realm.getDefaultInstance().use { realm -> realm.executeTransaction(VoucherCategoryUpdateAllTransaction((capture as AggregateData).voucherCategories)) }
				Log.i(AggregateManager::class.java.name, (capture as AggregateData).voucherCategories.size.toString() + " Voucher categories added!")
				++AggregateManager.dataDone
				AggregateManager.publishProcessingProgress()
			}
			else -> throw NullPointerException()
		}
	}
}
