package co.ab180.airbridge

/**
 * What a store tells of the install: the referrer string, and the click and install-begin times.
 */
data class ReferrerDetails(
    val installReferrer: String?,
    val referrerClickTimestamp: Long,
    val installBeginTimestamp: Long,
)
