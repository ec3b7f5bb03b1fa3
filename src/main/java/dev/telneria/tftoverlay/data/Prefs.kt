package dev.telneria.tftoverlay.data

import android.content.Context
import android.content.SharedPreferences

/** The app's small settings, kept in one SharedPreferences file. A null value removes the key. */
object Prefs {
    private const val FILE = "tft_overlay"
    private const val ACTIVE_COMP = "active_comp"
    private const val SYNCED_STAMP = "synced_stamp"
    private const val LAST_SYNC_INFO = "last_sync_info"
    private const val AUTO_SCAN = "auto_scan"
    private const val ORIGIN = "origin:"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun put(context: Context, key: String, value: String?) {
        prefs(context).edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    /** Key of the active comp, in [CompRepository.StoredComp.key] form. */
    fun activeCompKey(context: Context): String? = prefs(context).getString(ACTIVE_COMP, null)
    fun setActiveCompKey(context: Context, key: String?) = put(context, ACTIVE_COMP, key)

    /** `generatedAt` of the applied sync bundle. */
    fun syncedStamp(context: Context): String? = prefs(context).getString(SYNCED_STAMP, null)
    fun setSyncedStamp(context: Context, stamp: String?) = put(context, SYNCED_STAMP, stamp)

    /** The one-line summary of the last applied bundle. */
    fun lastSyncInfo(context: Context): String? = prefs(context).getString(LAST_SYNC_INFO, null)
    fun setLastSyncInfo(context: Context, info: String?) = put(context, LAST_SYNC_INFO, info)

    /** Whether the overlay watches for the augment choice on its own. */
    fun autoScan(context: Context): Boolean = prefs(context).getBoolean(AUTO_SCAN, false)
    fun setAutoScan(context: Context, on: Boolean) = prefs(context).edit().putBoolean(AUTO_SCAN, on).apply()

    /**
     * The address that stands in for the origin [default] (an address named in the code), or
     * [default] itself when none is set.
     */
    fun origin(context: Context, default: String): String =
        prefs(context).getString(ORIGIN + default, null)?.trimEnd('/') ?: default
    fun setOrigin(context: Context, default: String, address: String?) = put(context, ORIGIN + default, address)
}
