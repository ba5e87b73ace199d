/*
 * Declares typed key-value storage with setters for String, Int, Boolean and arbitrary objects,
 * getters with or without a caller default, and a generic object getter.
 */
package com.vellenix.core.services

interface IPreferencesService {
    operator fun set(key: String, value: String)
    fun set(key: String, value: Int)
    fun set(key: String, value: Boolean)
    /**
     * The Any overload takes values that match none of the typed setters above.
     */
    fun set(key: String, value: Any)
    fun getString(key: String): String
    fun getInt(key: String): Int
    fun getBoolean(key: String): Boolean
    fun getString(key: String, defaultValue: String): String
    fun getInt(key: String, defaultValue: Int): Int
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    /**
     * Returns defaultValue when nothing usable is stored under key.
     */
    fun <T> getObject(key: String, clazz: Class<T>, defaultValue: T): T
}
