// Stand-in for the analytics library's subscription helpers (not served): small working replacements
// over Android's SubscriptionManager, with the members that SubscriptionInfoReader calls.
package com.yandex.metrica.impl.subscription

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionInfo

data class SimSubscription(
    val mcc: Int?,
    val mnc: Int?,
    val isRoaming: Boolean,
    val carrierName: String?
)

object SystemServiceHelper {

    /** Applies [block] to the system service [serviceName]; null when it is missing or the call fails. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T, R> getService(block: (T) -> R, context: Context, serviceName: String,
                          whatFor: String, serviceType: String): R? {
        return try {
            val service = context.getSystemService(serviceName) as T? ?: return null
            block(service)
        } catch (e: Throwable) {
            android.util.Log.w("SystemServiceHelper", "Failed $whatFor: $serviceType", e)
            null
        }
    }

    @JvmStatic
    fun isAtLeast(sdk: Int): Boolean = Build.VERSION.SDK_INT >= sdk
}

@TargetApi(Build.VERSION_CODES.Q)
object SubscriptionCompat {
    @JvmStatic
    fun getMcc(info: SubscriptionInfo): Int? = info.mccString?.toIntOrNull()

    @JvmStatic
    fun getMnc(info: SubscriptionInfo): Int? = info.mncString?.toIntOrNull()
}
