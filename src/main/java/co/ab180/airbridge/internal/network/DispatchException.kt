package co.ab180.airbridge.internal.network

/** The server answered with a status outside 2xx. */
internal class DispatchException(val statusCode: Int, val body: String) : Exception("HTTP $statusCode: $body")
