/*
 * Extension functions that run a blocking HTTP GET or POST on an HttpURLConnection and turn the
 * reply into an HttpResponse or a DispatchException. The setters return the same connection so
 * timeouts and headers can be chained before executeGet or executePost. They must come first,
 * because executePost reads the Content-Encoding header to choose gzip. Both execute paths read
 * the reply as text in the platform default charset and time it with Clock. transform then parses
 * that text as JSON with Gson.
 */
package co.ab180.airbridge.internal.network

import co.ab180.airbridge.internal.AirbridgeLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URLConnection
import java.nio.charset.Charset
import java.util.zip.GZIPOutputStream

internal fun HttpURLConnection.executeGet(): HttpResponse {
    requestMethod = "GET"

    // Log
    AirbridgeLog.logger.debug("--> $requestMethod $url")
    AirbridgeLog.logger.debug("--> END")

    // Execute
    val startMs = Clock.now()
    // Reading responseCode here sends the request and waits for the reply. Any code outside
    // 200..299 takes the error branch, so a 304 reply throws instead of returning.
    if (!isErrorResponse()) {
        val response = inputStream.let { stream ->
            HttpResponse(responseCode, responseMessage, stream.readBytes().toString(Charset.defaultCharset()))
        }

        // Log
        val elapsedMs = Clock.now() - startMs

        AirbridgeLog.logger.debug("<-- $responseCode $responseMessage $url (${elapsedMs}ms)")
        AirbridgeLog.logger.debug(response.body)
        AirbridgeLog.logger.debug("<-- END HTTP (${response.body.length}-byte body)")

        return response
    } else {
        errorStream.let { stream ->
            val body = stream?.readBytes()?.toString(Charset.defaultCharset()).orEmpty()

            // Log
            val elapsedMs = Clock.now() - startMs

            AirbridgeLog.logger.debug("<-- $responseCode $responseMessage $url (${elapsedMs}ms)")
            AirbridgeLog.logger.debug(body)
            AirbridgeLog.logger.debug("<-- END HTTP")

            // Callers get the status code and the error body (empty when the reply has none) in
            // the exception, never an HttpResponse.
            throw DispatchException(responseCode, body)
        }
    }
}

internal fun HttpURLConnection.executePost(
    body: String? = null,
    charset: Charset = Charsets.UTF_8,
): HttpResponse {
    requestMethod = "POST"

    // Log
    AirbridgeLog.logger.debug("--> $requestMethod $url")
    AirbridgeLog.logger.debug(body)

    // Request
    val bytes = if (body != null && body.isNotEmpty()) {
        // Only an exact "gzip" value set by the caller compresses the body; any other value, or
        // none, sends the encoded text unchanged.
        when (getRequestProperty("Content-Encoding")) {
            "gzip" -> {
                val out = ByteArrayOutputStream()
                // Closing the writer through use finishes the gzip stream and writes its trailer;
                // reading out before this would give incomplete data.
                GZIPOutputStream(out).bufferedWriter(charset).use { it.write(body) }
                val ret = out.toByteArray()
                out.close()

                // Log
                AirbridgeLog.logger.debug("--> GZIP (${body.length - ret.size}-byte decreased)")

                ret
            }
            else -> {
                body.toByteArray(charset)
            }
        }
    } else {
        // A null or empty body leaves bytes null, yet the output stream below is still opened and
        // closed, so a POST with no body is sent.
        null
    }

    // Log
    AirbridgeLog.logger.debug("--> END $requestMethod (${bytes?.size ?: 0}-byte body)")

    // Execute
    val startMs = Clock.now()
    // The output stream is closed before the response code is read, so the whole request body is
    // sent before waiting for the reply.
    outputStream.use {
        if (bytes != null) {
            it.write(bytes)
        }
    }

    if (!isErrorResponse()) {
        val response = inputStream.let { stream ->
            HttpResponse(responseCode, responseMessage, stream.readBytes().toString(Charset.defaultCharset()))
        }

        // Log
        val elapsedMs = Clock.now() - startMs

        AirbridgeLog.logger.debug("<-- $responseCode $responseMessage $url (${elapsedMs}ms)")
        AirbridgeLog.logger.debug(response.body)
        AirbridgeLog.logger.debug("<-- END HTTP (${response.body.length}-byte body)")

        return response
    } else {
        errorStream.let { stream ->
            val errorBody = stream?.readBytes()?.toString(Charset.defaultCharset()).orEmpty()

            // Log
            val elapsedMs = Clock.now() - startMs

            AirbridgeLog.logger.debug("<-- $responseCode $responseMessage $url (${elapsedMs}ms)")
            AirbridgeLog.logger.debug(errorBody)
            AirbridgeLog.logger.debug("<-- END HTTP")

            throw DispatchException(responseCode, errorBody)
        }
    }
}

internal fun HttpURLConnection.setTimeouts(
    connectTimeout: Int,
    readTimeout: Int,
): HttpURLConnection {
    this.connectTimeout = connectTimeout
    this.readTimeout = readTimeout
    return this
}

internal fun HttpURLConnection.setRequestHeader(key: String, value: String): HttpURLConnection {
    setRequestProperty(key, value)
    return this
}

/**
 * Because T is reified, the anonymous TypeToken keeps generic arguments, so a type such as
 * List<Foo> is parsed with its element type.
 */
internal inline fun <reified T> HttpResponse.transform(): T {
    return Gson().fromJson<T>(body, object : TypeToken<T>() {}.type)
}

internal fun URLConnection.asHttpConnection(): HttpURLConnection {
    return this as HttpURLConnection
}

internal fun HttpURLConnection.isSuccessful(): Boolean {
    return responseCode in 200..299
}

internal fun HttpURLConnection.isErrorResponse(): Boolean {
    return !isSuccessful()
}
