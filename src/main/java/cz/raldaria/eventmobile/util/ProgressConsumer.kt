/*
 * On every emitted Unit, pushes 1000, the completion value, to progressPublisher.
 */
package cz.raldaria.eventmobile.util

import io.reactivex.functions.Consumer

class ProgressConsumer(private val blur: VoucherImageBlur): Consumer<Unit> {

    override fun accept(t: Unit?) {
        blur.progressPublisher.onNext(1000)
    }
}
