package cz.raldaria.eventmobile.util

import cz.raldaria.eventmobile.apetitpiknik.BuildConfig

object BuildUtil {
    /**
     * True only for the build type named exactly "stage". This chooses the account type suffix.
     */
    val isStage: Boolean = BuildConfig.BUILD_TYPE.contentEquals("stage")

    val applicationId: String = BuildConfig.APPLICATION_ID

    /**
     * The event bundle this build belongs to.
     */
    fun getBrand(): String = applicationId
}
