/*
 * Exercises the shop from the main menu and the purchase handling behind it. openShop clicks the
 * shop button and waits until the shop fragment has filled its subscription list. skus decrypts a
 * resource of '|'-separated product ids with the app hash, so tests can use real product ids. One
 * test runs the subscribe flow through the screen, one hands BillingClient a purchase before the
 * shop opens, and one feeds PurchaseLogic directly and then checks UserMgr and the card shown.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.AppRunner;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.billing.PurchaseLogic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @After
    public void stopServer() {
        GameServerStandIn.stop();
    }

    /** Clicks the main menu's shop button and waits for the plan cards. */
    private static View openShop(MainActivity activity) {
        activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView()
                .findViewById(R.id.main_btnShop).performClick();
        // Polls for up to 20000 until the plan list has at least one child, because only then are
        // the cards there to read.
        AppRunner.idleUntil(() -> {
            Fragment shop = activity.getSupportFragmentManager().findFragmentByTag("css.g_PD");
            return shop != null && shop.getView() != null && ((ViewGroup) shop.getView()
                    .findViewById(R.id.purchase_laySubscriptions)).getChildCount() > 0;
        }, 20000);
        return activity.getSupportFragmentManager().findFragmentByTag("css.g_PD").getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> skus(int resId) throws Exception {
        // For example a decrypted "a|b" gives ["a", "b"]; the tests below take index 1, the second
        // id.
        return Arrays.asList(SoodexTools.splitToStrings(SoodexCrypt.decrypt(SoodexApp.getAppHash(),
                SoodexApp.getAppContext().getString(resId)), '|'));
    }

    @Test
    public void shopListsThePlansByPriceAndTheRefill() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        View shop = openShop(activity);
        ViewGroup plans = shop.findViewById(R.id.purchase_laySubscriptions);
        // Two plans, the cheaper monthly one first, and only the first shows a trial line.
        assertEquals(2, plans.getChildCount());
        assertEquals("1 month|$1.99|7 days free", text(plans.getChildAt(0), R.id.subscriptionPlan_tvTitle)
                + "|" + text(plans.getChildAt(0), R.id.subscriptionPlan_tvPrice)
                + "|" + text(plans.getChildAt(0), R.id.subscriptionPlan_tvTrial));
        assertEquals("12 months|$14.99", text(plans.getChildAt(1), R.id.subscriptionPlan_tvTitle)
                + "|" + text(plans.getChildAt(1), R.id.subscriptionPlan_tvPrice));
        assertEquals("$0.99", text(shop, R.id.purchase_tvRefill_price));
        // The refill shows its own price and its buy button is enabled.
        assertTrue(shop.findViewById(R.id.purchase_tvBtnBuyRefill).isEnabled());

        shop.findViewById(R.id.purchase_tvTerms).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        // The terms link starts an activity whose data is the URL_TERMS string.
        assertEquals(activity.getString(R.string.URL_TERMS), terms.getDataString());
    }

    @Test
    public void subscribeEndsUnpaidAndTheUserStaysNotPro() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        View shop = openShop(activity);
        shop.findViewById(R.id.purchase_tvBtnSubscribe).performClick();
        String waiting = activity.getString(R.string.PU_purchasingWaiting);
        // Waits until the lock has shown the waiting message and then hidden itself, which marks
        // the end of the purchase flow.
        AppRunner.idleUntil(() -> waiting.equals(text(shop, R.id.purchaseLock_tvDescription))
                && shop.findViewById(R.id.purchaseLock_layRoot).getVisibility() == View.GONE, 10000);
        // The flow ends without an error panel, and grants neither pro, a trial nor a value under
        // TFwsNP001.
        assertEquals(View.GONE, shop.findViewById(R.id.purchaseError_layRoot).getVisibility());
        assertFalse(UserMgr.isPro());
        assertFalse(UserMgr.isTrialActive());
        assertNull(SoodexApp.getSpMgr().getString("TFwsNP001", null));
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyGrantsNothing() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        // Hands over an unacknowledged in-app purchase of the second known id, with a signature
        // that does not verify, before the shop is opened.
        BillingClient.handPurchaseForTest(BillingClient.ProductType.INAPP, new Purchase("{\"orderId\":\"GPA.0001\","
                + "\"productId\":\"" + skus(R.string.PU_knownInApp).get(1) + "\",\"purchaseToken\":\"tok1\","
                + "\"acknowledged\":false}", "c2lnbmF0dXJl"));
        // Opening the shop makes the app pick up the handed purchase.
        openShop(activity);
        assertFalse(UserMgr.isPro());
        assertFalse(UserMgr.isTrialActive());
        assertNull(SoodexApp.getSpMgr().getString("TFwsNP001", null));
    }

    @Test
    public void verifiedLifetimePurchaseSetsProAndTheShopShowsTheProCard() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        List<String> inApp = skus(R.string.PU_knownInApp);
        // Builds PurchaseLogic from both product lists without going through the shop screen.
        PurchaseLogic logic = new PurchaseLogic(inApp, skus(R.string.PU_knownSubscriptions));
        logic.createProUnifier();
        logic.setProductType(BillingClient.ProductType.INAPP);
        // Records a purchase of the second in-app id with the signature "verified", which the test
        // expects to verify.
        logic.recordPurchase(new Purchase("{\"orderId\":\"GPA.0002\",\"productId\":\"" + inApp.get(1)
                + "\",\"purchaseToken\":\"tok2\"}", "verified"));
        // Applying entitlements after recording the purchase sets both pro and the trial flag.
        logic.applyEntitlements();
        assertTrue(UserMgr.isPro());
        assertTrue(UserMgr.isTrialActive());

        View shop = openShop(activity);
        // With pro set, the shop shows the active card and hides the subscription group.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.purchase_tvSubscriptionActive).getVisibility());
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.purchase_groupSubscription).getVisibility());
    }
}
