/*
 * Builds a list of SimSubscription values from the device's active SIM subscriptions.
 * SystemServiceHelper looks the manager up by service name and runs the lambda on it. Each entry's
 * country and network codes come from SubscriptionCompat on Q and newer, and from the deprecated
 * fields below Q.
 */
package com.yandex.metrica.impl.subscription

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import com.yandex.metrica.DoNotInline

@TargetApi(Build.VERSION_CODES.M)
@DoNotInline
object SubscriptionInfoReader {

    @JvmStatic
    fun getActiveSubscriptions(context: Context): List<SimSubscription> {
        // Reads the active subscriptions through the subscription system service
        val list = (SystemServiceHelper.getService(
            { manager: SubscriptionManager -> manager.activeSubscriptionInfoList },
            context,
            "telephony_subscription_service",
            "getting active subcription info list",
            "SubscriptionManager"
        ) as List<SubscriptionInfo>?)
        // If the helper returns null, this yields an empty list, so callers never get null.
        return list?.map {
            // Roaming is true only when dataRoaming equals 1; any other value maps to false. A
            // missing carrier name stays null.
            SimSubscription(
                mcc = if (SystemServiceHelper.isAtLeast(Build.VERSION_CODES.Q)) {
                    SubscriptionCompat.getMcc(it)
                } else {
                    @Suppress("DEPRECATION")
                    it.mcc
                },
                mnc = if (SystemServiceHelper.isAtLeast(Build.VERSION_CODES.Q)) {
                    SubscriptionCompat.getMnc(it)
                } else {
                    @Suppress("DEPRECATION")
                    it.mnc
                },
                isRoaming = it.dataRoaming == 1,
                carrierName = it.carrierName?.toString()
            )
        } ?: emptyList()
    }
}
