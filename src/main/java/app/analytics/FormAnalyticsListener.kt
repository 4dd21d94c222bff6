package app.analytics

import android.content.Context
import android.view.View
import android.widget.AdapterView
import app.endpoints.DefaultEndpoints

abstract class FormAnalyticsListener protected constructor() : View.OnTouchListener, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    companion object{
        fun start(context: Context) {
            // When analytics is disabled, start creates no session.
            if (FormAnalyticsConfig.enabled)
                AnalyticsSession(context).track()
        }

        /**
         * The fallback is stored back into the config, so defaultUrl() is called only while
         * baseUrl is still null.
         */
        fun getBaseUrl() : String? {
            // Falls back to the default endpoint when no base URL has been set yet
            FormAnalyticsConfig.baseUrl = FormAnalyticsConfig.baseUrl ?: DefaultEndpoints.defaultUrl()
            return FormAnalyticsConfig.baseUrl
        }

        fun setMode(m: Int) {
            FormAnalyticsConfig.mode = m
        }

        fun setEnvironment(env: Int) {
            FormAnalyticsConfig.environment = env
            // Any environment other than 1, 2 or 999999 resets endpointUrl to null rather than
            // keeping the previous URL.
            FormAnalyticsConfig.endpointUrl =
                when (env) {
                    1 -> "https://dxp-test.kaxsdc.com/formAnalytics/"
                    2 -> "https://dxp.kaxsdc.com/formAnalytics/"
                    999999 -> "https://dxp-dev.kaxsdc.com/formAnalytics/"
                    else -> null
                }
        }
    }
}
