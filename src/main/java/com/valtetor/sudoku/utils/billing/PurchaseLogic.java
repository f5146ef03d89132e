/*
 * Collects flags from one batch of purchases of a single product type and turns them into pro and
 * trial state through UserMgr. The expected order is: createProUnifier once per query round,
 * setProductType to reset the flags, recordPurchase for each purchase, then applyEntitlements. The
 * ProUnifier remembers the latest in-app and subscription results, so pro is cleared only when
 * both report false. consumePurchase credits bonus coins separately.
 */
package com.valtetor.sudoku.utils.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;

import java.util.Iterator;
import java.util.List;

public class PurchaseLogic {

    public PurchaseLogic(List inAppSkus, List subsSkus) {
        this.inAppSkus = inAppSkus;
        this.subsSkus = subsSkus;
    }

    /**
     * Compares against the second in-app SKU. Any exception, such as a list that is too short, is
     * logged and the result is false.
     */
    private boolean hasProSku(Purchase purchase) {
        try {
            Iterator iter = purchase.getProducts().iterator();
            while(iter.hasNext()) {
                String skuName = (String) iter.next();
                if (skuName.equals(inAppSkus.get(1))) {
                    return true;
                }
            }
        }catch (Exception e){
            SoodexApp.logException(e);
        }
        return false;
    }

    /**
     * True when any product is a configured in-app or subscription SKU and the order id starts
     * with "GPA.". Exceptions are logged and the result is false.
     */
    private boolean isGpaPurchase(Purchase purchase) {
        try {
            Iterator iter = purchase.getProducts().iterator();
            while (iter.hasNext()) {
                String skuName = (String) iter.next();
                Iterator iter2 = inAppSkus.iterator();
                while (iter2.hasNext()) {
                    String skuName2 = (String) iter2.next();
                    if (skuName2.equals(skuName)) {
                        if (purchase.getOrderId().startsWith("GPA.")) {
                            return true;
                        }
                    }
                }
                Iterator iter3 = subsSkus.iterator();
                while (iter3.hasNext()) {
                    String skuName3 = (String) iter3.next();
                    if (skuName3.equals(skuName)) {
                        if (purchase.getOrderId().startsWith("GPA.")) {
                            return true;
                        }
                    }
                }
            }
        }catch (Exception e){
            SoodexApp.logException(e);
        }

        return false;
    }

    private ProUnifier proUnifier;
    private boolean lifetimePurchased;
    private boolean gpaPurchased;
    private String productType;
    private final List inAppSkus;
    private final List subsSkus;

    public void recordPurchase(Purchase purchase) {
        if (isGpaPurchase(purchase)) {
            gpaPurchased = true;
        }
        if (hasProSku(purchase)) {
            lifetimePurchased = true;
        }
    }


    /**
     * Adds bonus coins once for each product that matches the fifth in-app SKU. If an exception
     * occurs, for example fewer than five SKUs, coins are still added once.
     */
    public void consumePurchase(Purchase purchase) {
        try {
            Iterator iter;
            String What = (String) inAppSkus.get(4);
            iter = purchase.getProducts().iterator();
            while (iter.hasNext()) {
                String thing = (String) iter.next();
                if (thing.equals(What)) {
                    UserMgr.addBonusCoins();
                    SoodexApp.logDebug("css.u.b_PL", "Purchase consumed successfully");
                }
            }
        }catch (Exception e){
            UserMgr.addBonusCoins();
            SoodexApp.logException(e);
        }
    }

    /**
     * Clears both flags, so each batch starts from false.
     */
    public void setProductType(String productType) {
        this.productType = productType;
        lifetimePurchased = false;
        gpaPurchased = false;
    }
    /**
     * INAPP passes the GPA flag to the unifier and sets the trial from lifetimePurchased. SUBS
     * updates pro only. Any other type changes nothing.
     */
    public void applyEntitlements() {
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            proUnifier.updateInApp(gpaPurchased);
            UserMgr.setTrialActive(lifetimePurchased);
        } else if (BillingClient.ProductType.SUBS.equals(productType)) {
            proUnifier.updateSubs(gpaPurchased);
        }
    }

    public void createProUnifier() {
        proUnifier = new ProUnifier();
    }

    /**
     * A null field means that type has not reported in this round. For example, updateInApp(false)
     * with subsPro null leaves pro unchanged, and a later updateSubs(false) sets it to 0. Any true
     * value sets it to 1.
     */
    private static class ProUnifier {
        private Boolean inAppPro = null;
        private Boolean subsPro = null;

        public void updateInApp(boolean value) {
            inAppPro = value;
            if (value) {
                UserMgr.setProState(1);
            } else if (subsPro != null && subsPro == false) {
                UserMgr.setProState(0);
            }
        }
        public void updateSubs(boolean value) {
            subsPro = value;
            if (value) {
                UserMgr.setProState(1);
            } else if (inAppPro != null && inAppPro == false) {
                UserMgr.setProState(0);
            }
        }
    }
}
