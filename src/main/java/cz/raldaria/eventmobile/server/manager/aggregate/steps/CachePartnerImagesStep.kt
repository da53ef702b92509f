/*
 * Preloads partner banner images into Glide's cache. It collects the left, right and list icon
 * URLs of every stored PartnerBanner, removes duplicates, starts one bitmap load per URL and
 * reports Success straight away.
 */
package cz.raldaria.eventmobile.server.manager.aggregate.steps

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import cz.raldaria.eventmobile.model.realm.PartnerBanner
import cz.raldaria.eventmobile.server.manager.aggregate.ProcessingStep
import io.realm.Realm

class CachePartnerImagesStep(
	private val context: Context,
	bundleMode: Int,
	private val onProcessingStateChanged: (ProcessingEvent) -> Unit
): ProcessingStep(bundleMode, null) {

	@SuppressLint("CheckResult")
	override fun doWork() {

		val imagesUrl = ArrayList<String>()
		// use closes the Realm instance after the read; only the URL strings are kept, in a plain
		// list.
		Realm.getDefaultInstance().use { realm ->
			realm.where(PartnerBanner::class.java).findAll().let { banners ->
				banners.forEach { banner ->
					banner.iconLeft?.let { imagesUrl.add(it) }
					banner.iconRight?.let { imagesUrl.add(it) }
					// Null icons are skipped, so a banner adds between zero and three URLs.
					banner.iconList?.let{ imagesUrl.add(it) }
				}
			}
		}

		// Passing the list through a set drops repeated URLs, so each image is requested once; two
		// banners sharing an icon give one load.
		imagesUrl.toMutableSet().toList().forEach {
			Glide.with(context).asBitmap().load(it)
				.into(object : CustomTarget<Bitmap>() {
					override fun onResourceReady(
						resource: Bitmap,
						transition: Transition<in Bitmap>?
					) {
						// The callback ignores the bitmap, which Glide keeps in its cache; it only
						// completes the load.
					}

					override fun onLoadCleared(placeholder: Drawable?) {

					}
				})
		}

		// Success is sent as soon as the loads are queued, not when they finish, because Glide
		// loads asynchronously.
		onProcessingStateChanged(ProcessingEvent(
			null,
			ProcessingState.Success
		))
	}
}
