package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers the SKUs that Play Billing last confirmed (with the time of confirmation), so that the
 * owned products are known while billing cannot be reached. Entries older than [VALIDITY_MS]
 * no longer count. Kept in the app's private preferences.
 */
class EncryptedPurchaseCache private constructor(ctx: Context) {

    private val prefs: SharedPreferences =
        ctx.applicationContext.getSharedPreferences("purchase_cache", Context.MODE_PRIVATE)

    /** The confirmed SKUs, if confirmed recently enough; else empty. */
    val recentSkus: Set<String>
        get() {
            val time = prefs.getLong(KEY_TIME, 0L)
            val age = System.currentTimeMillis() - time
            if (time <= 0L || age < 0L || age > VALIDITY_MS) {
                return emptySet()
            }
            return prefs.getStringSet(KEY_SKUS, null)?.toSet() ?: emptySet()
        }

    /** Replaces the stored SKUs by the ones billing confirmed just now. */
    @Synchronized
    fun replaceConfirmedSkus(ctx: Context, skus: List<String>) {
        prefs.edit()
            .putStringSet(KEY_SKUS, HashSet(skus))
            .putLong(KEY_TIME, System.currentTimeMillis())
            .apply()
    }

    /** true if a purchase was confirmed recently. */
    fun hasRecentPurchase(): Boolean = recentSkus.isNotEmpty()

    companion object {
        private const val KEY_SKUS = "skus"
        private const val KEY_TIME = "time"
        private const val VALIDITY_MS = 30L * 24 * 60 * 60 * 1000

        @Volatile
        private var instance: EncryptedPurchaseCache? = null

        fun getOrCreate(ctx: Context): EncryptedPurchaseCache {
            return instance ?: synchronized(this) {
                instance ?: EncryptedPurchaseCache(ctx).also { instance = it }
            }
        }

        fun getInstance(ctx: Context): EncryptedPurchaseCache = getOrCreate(ctx)
    }
}
