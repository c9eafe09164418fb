/*
 * Defines the user as stored on the device and keeps it in one private SharedPreferences file. Id,
 * email and phone sit under fixed keys. Each alias and each attribute gets its own key with a
 * group prefix, so read and removeAll can pick one group out of the file's full key set. Every
 * write ends in apply, which updates the in-memory copy at once and writes the file in the
 * background.
 */
package co.ab180.airbridge.internal.storage.preference

import android.content.Context

/**
 * The user as kept on the device: id, email, phone, aliases and attributes.
 */
internal interface AliasManager {
    var userId: String?
    var userEmail: String?
    var userPhone: String?

    fun set(key: String, value: String)

    fun remove(key: String)

    /** Removes every alias. */
    fun clear()

    fun getAliases(): Map<String, String>

    /** [value] is a String, Long, Int, Float or Boolean. */
    fun setAttribute(key: String, value: Any)

    fun clearAttributes()

    fun getAttributes(): Map<String, Any?>

    /** Forgets the whole user. */
    fun clearUser()
}

/**
 * Keeps the user in one SharedPreferences file; aliases and attributes by prefixed keys.
 */
internal class SharedPreferencesStorage(context: Context) : AliasManager {
    private val preferences = context.getSharedPreferences("co.ab180.airbridge.user", Context.MODE_PRIVATE)

    override var userId: String?
        get() = preferences.getString(KEY_ID, null)
        set(value) = preferences.edit().putString(KEY_ID, value).apply()
    override var userEmail: String?
        get() = preferences.getString(KEY_EMAIL, null)
        set(value) = preferences.edit().putString(KEY_EMAIL, value).apply()
    override var userPhone: String?
        get() = preferences.getString(KEY_PHONE, null)
        set(value) = preferences.edit().putString(KEY_PHONE, value).apply()

    /**
     * For example, set("crm", "c-1") stores the value under alias.crm. A second set with the same
     * key overwrites it.
     */
    override fun set(key: String, value: String) = preferences.edit().putString(ALIAS + key, value).apply()

    override fun remove(key: String) = preferences.edit().remove(ALIAS + key).apply()

    override fun clear() = removeAll(ALIAS)

    /**
     * The cast is unchecked, because the map holds whatever is stored under alias. keys. In this
     * class only set writes there, and it writes only Strings.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getAliases() = read(ALIAS) as Map<String, String>

    override fun setAttribute(key: String, value: Any) {
        val editor = preferences.edit()
        // A value of any other type matches no branch, so apply commits an empty edit and nothing
        // is stored.
        when (value) {
            is String -> editor.putString(ATTRIBUTE + key, value)
            is Long -> editor.putLong(ATTRIBUTE + key, value)
            is Int -> editor.putInt(ATTRIBUTE + key, value)
            is Float -> editor.putFloat(ATTRIBUTE + key, value)
            is Boolean -> editor.putBoolean(ATTRIBUTE + key, value)
        }
        editor.apply()
    }

    override fun clearAttributes() = removeAll(ATTRIBUTE)

    override fun getAttributes() = read(ATTRIBUTE)

    /**
     * Clears the whole file, so the fixed keys, aliases and attributes all go at once.
     */
    override fun clearUser() = preferences.edit().clear().apply()

    /**
     * With the prefix alias., the keys alias.crm and attribute.age give the map {crm=...}. The
     * prefix is stripped from each kept key.
     */
    private fun read(prefix: String) =
        preferences.all.filterKeys { it.startsWith(prefix) }.mapKeys { it.key.removePrefix(prefix) }

    private fun removeAll(prefix: String) {
        val editor = preferences.edit()
        // Keys are collected from a snapshot of the file first and then removed through one
        // editor, so a single apply drops the whole group.
        preferences.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.apply()
    }

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_EMAIL = "email"
        private const val KEY_PHONE = "phone"
        private const val ALIAS = "alias."
        private const val ATTRIBUTE = "attribute."
    }
}
