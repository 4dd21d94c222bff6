package app.analytics

/**
 * Form analytics settings that FormAnalyticsListener's companion sets and reads.
 */
object FormAnalyticsConfig {
    var enabled: Boolean = true
    var baseUrl: String? = null
    var mode: Int = 0
    var environment: Int = 0
    var endpointUrl: String? = null
}
