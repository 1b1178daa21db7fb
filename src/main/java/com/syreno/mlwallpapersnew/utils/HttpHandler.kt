/*
 * Runs one HTTP exchange on a new thread. start() opens the connection and writes params as a
 * URL-encoded form body when they are given. It then reads the status and either the body or a
 * status message, and posts the outcome to the main looper. cancel() may run on any thread: it
 * sets a volatile flag that the posted task checks, and it disconnects whatever connection the
 * worker has opened so far.
 */
package com.syreno.mlwallpapersnew.utils

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * One HTTP request, made off the main thread by start(). The listener hears the answer on the main
 * thread: the body for a 2xx status, otherwise a message. Nothing is handed on after cancel().
 */
class HttpHandler(
    private val method: String,
    private val url: String,
    private val params: Map<String, String>?,
    private val listener: ResponseListener
) {

    interface ResponseListener {
        fun onSuccessResponse(response: String?)
        fun onErrorResponse(error: String?)
    }

    /**
     * Bound to the main looper, so the listener runs on the main thread whichever thread calls
     * start().
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because cancel() writes it on the caller's thread while the posted task reads it on
     * the main thread.
     */
    @Volatile
    private var isCanceled = false

    /**
     * Set by the worker once the connection exists, so cancel() can disconnect it. It is null
     * until then, so an earlier cancel() only sets the flag.
     */
    @Volatile
    private var connection: HttpURLConnection? = null

    fun start() {
        Thread {
            var body: String? = null
            var error: String? = null
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                connection = conn
                conn.requestMethod = method
                // With params the body is a form: {a=1, b=x y} becomes a=1&b=x+y. Null params send
                // no body at all, while an empty map still turns on output with an empty body.
                if (params != null) {
                    val form = params.entries.joinToString("&") {
                        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                    }
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.use { it.write(form.toByteArray()) }
                }
                val code = conn.responseCode
                // Only 200..299 counts as success. A 404 reports "HTTP 404" plus the reason
                // phrase, and trim() drops the trailing space when there is no phrase.
                if (code in 200..299) {
                    body = conn.inputStream.bufferedReader().use { it.readText() }
                } else {
                    error = "HTTP $code ${conn.responseMessage ?: ""}".trim()
                }
                conn.disconnect()
            } catch (e: IOException) {
                // An I/O failure, such as a refused connection, becomes the error text through its
                // toString().
                error = e.toString()
            }
            // The outcome always goes through the main looper, so the check below and the listener
            // run there, after any cancel() made before the task runs.
            mainHandler.post {
                // The flag is read when the task runs, not when it was posted, so a cancel() made
                // between the two still silences the listener.
                if (!isCanceled) {
                    if (error == null) listener.onSuccessResponse(body) else listener.onErrorResponse(error)
                }
            }
        }.start()
    }

    fun cancel() {
        // Set before disconnecting, so the result of a read that the disconnect cuts short already
        // finds the flag set.
        isCanceled = true
        connection?.disconnect()
    }
}
