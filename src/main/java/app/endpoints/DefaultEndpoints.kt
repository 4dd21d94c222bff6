package app.endpoints

import app.analytics.FormAnalyticsConfig

/**
 * The form analytics endpoint used while no base URL is set: the one that the environment picks.
 */
object DefaultEndpoints {
    fun defaultUrl(): String? = FormAnalyticsConfig.endpointUrl
}
