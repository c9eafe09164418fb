package co.ab180.airbridge.internal.n.g

/** What the server resolved a tracking link to. */
internal data class ClickResult(val deepLink: String?, val fallbackLink: String?)
