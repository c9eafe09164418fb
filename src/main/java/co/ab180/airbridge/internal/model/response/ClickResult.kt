package co.ab180.airbridge.internal.model.response

/** What the server resolved a tracking link to. */
internal data class ClickResult(val deepLink: String?, val fallbackLink: String?)
