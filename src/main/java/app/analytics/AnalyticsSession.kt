/*
 * Posts one JSON record of a form analytics session to the base url that FormAnalyticsListener
 * reports, under an id drawn once per instance. Without a url, track only logs a warning.
 * Otherwise the body is built at once from the app's package name and FormAnalyticsConfig's mode
 * and environment, then sent from a new thread.
 */
package app.analytics

import android.content.Context
import app.logging.LoggerFactory
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread

/**
 * One form analytics session of the app; track() posts its start to FormAnalyticsListener.getBaseUrl().
 */
class AnalyticsSession(private val context: Context) {
    private val logger = LoggerFactory.getLogger(AnalyticsSession::class.java)
    /**
     * Every track call on the same instance sends this same id.
     */
    private val id = UUID.randomUUID().toString()

    fun track() {
        val url = FormAnalyticsListener.getBaseUrl()
        if (url == null) {
            logger.log('w', "no form analytics URL; session %s not tracked", id)
            return
        }
        val body = JSONObject().put("sessionId", id).put("app", context.packageName)
            .put("mode", FormAnalyticsConfig.mode).put("environment", FormAnalyticsConfig.environment)
        // Off the caller's thread, since start(context) runs on the main thread.
        thread(name = "form-analytics") {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading responseCode waits for the server's answer; a failure to connect or
                // send, including a malformed url, goes to the IOException handler.
                logger.log('d', "form analytics session %s: HTTP %d", id, connection.responseCode)
                connection.disconnect()
            } catch (e: IOException) {
                logger.logError('e', "form analytics post to %s failed", e, url)
            }
        }
    }
}
