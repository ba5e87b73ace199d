/*
 * Stores values in one private SharedPreferences file named after the application class. The typed
 * setters and getters prefix each key with the instance prefix and a pipe, so prefix "u" and key
 * "x" are stored as "u|x". Separate instances therefore keep their String, Int and Boolean values
 * apart. Objects go through Gson under the unprefixed key.
 */
package com.vellenix.core.services

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.vellenix.VelleNixApplication

class PreferencesService(private val prefix: String, context: Context, private val gson: Gson) : IPreferencesService {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(VelleNixApplication::class.java.simpleName, Context.MODE_PRIVATE)

    /**
     * apply() writes asynchronously, and a read right afterwards still sees the new value in
     * memory.
     */
    override fun set(key: String, value: String) = sharedPreferences.edit().putString("$prefix|$key", value).apply()
    override fun set(key: String, value: Int) = sharedPreferences.edit().putInt("$prefix|$key", value).apply()
    override fun set(key: String, value: Boolean) = sharedPreferences.edit().putBoolean("$prefix|$key", value).apply()
    /**
     * The key is not prefixed here, and getObject reads it the same way. A call like set(key, 5)
     * picks the Int overload because it is more specific than Any.
     */
    override fun set(key: String, value: Any) = sharedPreferences.edit().putString(key, gson.toJson(value)).apply()

    /**
     * orEmpty turns a null platform return into "", so callers never receive null.
     */
    override fun getString(key: String): String = sharedPreferences.getString("$prefix|$key", "").orEmpty()
    /**
     * Returns -1 when the key is absent. A stored value of -1 looks the same as a missing key.
     */
    override fun getInt(key: String): Int = sharedPreferences.getInt("$prefix|$key", -1)
    override fun getBoolean(key: String): Boolean = sharedPreferences.getBoolean("$prefix|$key", false)

    override fun getString(key: String, defaultValue: String): String = sharedPreferences.getString("$prefix|$key", defaultValue).orEmpty()
    override fun getInt(key: String, defaultValue: Int): Int = sharedPreferences.getInt("$prefix|$key", defaultValue)
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = sharedPreferences.getBoolean("$prefix|$key", defaultValue)
    override fun <T> getObject(key: String, clazz: Class<T>, defaultValue: T): T {
        val json = sharedPreferences.getString(key, null)
        // Returns defaultValue both when the key is absent and when Gson parses the stored JSON to
        // null, for example the text "null".
        return if (json == null) defaultValue else gson.fromJson(json, clazz) ?: defaultValue
    }
}
