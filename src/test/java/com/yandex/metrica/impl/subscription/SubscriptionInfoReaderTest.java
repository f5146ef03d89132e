/*
 * Checks that SubscriptionInfoReader.getActiveSubscriptions turns every active subscription
 * reported by Robolectric's shadow SubscriptionManager into a SimSubscription, in the order
 * reported. The MCC and MNC strings are parsed to ints and the data-roaming setting is mapped to a
 * boolean.
 */
package com.yandex.metrica.impl.subscription;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubscriptionInfoReaderTest {

    @Test
    public void readsEveryActiveSubscriptionWithItsRoaming() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("250").setMnc("01")
                        .setCarrierName("Home").setDataRoaming(SubscriptionManager.DATA_ROAMING_DISABLE).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setMcc("262").setMnc("02")
                        .setCarrierName("Abroad").setDataRoaming(SubscriptionManager.DATA_ROAMING_ENABLE).buildSubscriptionInfo());

        // Mnc "01" must come out as 1, so leading zeros are dropped; DATA_ROAMING_ENABLE gives
        // true and DATA_ROAMING_DISABLE gives false. The list comparison also needs
        // SimSubscription to compare by value.
        assertEquals(Arrays.asList(new SimSubscription(250, 1, false, "Home"), new SimSubscription(262, 2, true, "Abroad")),
                SubscriptionInfoReader.getActiveSubscriptions(context));
    }
}
