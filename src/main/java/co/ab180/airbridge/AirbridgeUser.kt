/*
 * Exposes the current user's identity and attributes as one facade. Every setter writes straight
 * through to the AliasManager. DefaultEventTracker reads these values when it makes each event, so
 * a change applies only to events made after it. Events already queued keep the values they were
 * made with.
 */
package co.ab180.airbridge

import co.ab180.airbridge.internal.storage.preference.AliasManager

/**
 * The current user. Everything is kept by the AliasManager and goes with every later event.
 */
class AirbridgeUser internal constructor(private val aliasManager: AliasManager) {
    /** Null clears the id; the same for email and phone. */
    fun setId(id: String?) {
        aliasManager.userId = id
    }

    fun setEmail(email: String?) {
        aliasManager.userEmail = email
    }

    fun setPhone(phone: String?) {
        aliasManager.userPhone = phone
    }

    /**
     * Each alias is stored under its key.
     */
    fun setAlias(key: String, value: String) = aliasManager.set(key, value)

    fun clearAlias() = aliasManager.clear()

    fun setAttribute(key: String, value: String) = aliasManager.setAttribute(key, value)

    /**
     * These overloads only choose the typed AliasManager.setAttribute call. No value is converted
     * here.
     */
    fun setAttribute(key: String, value: Long) = aliasManager.setAttribute(key, value)

    fun setAttribute(key: String, value: Int) = aliasManager.setAttribute(key, value)

    fun setAttribute(key: String, value: Float) = aliasManager.setAttribute(key, value)

    fun setAttribute(key: String, value: Boolean) = aliasManager.setAttribute(key, value)

    fun clearAttributes() = aliasManager.clearAttributes()
}
