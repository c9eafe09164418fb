/*
 * An HTTP status code with its message and body text.
 */
package co.ab180.airbridge.internal.network

internal data class HttpResponse(val code: Int, val message: String?, val body: String)
