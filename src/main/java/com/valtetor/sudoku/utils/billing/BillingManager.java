/*
 * Wraps the Play Billing client in a single shared instance that connects when created, keeps
 * product details in per-product LiveData, and turns purchase results into entitlements and a
 * BillingState LiveData. When setup succeeds, connectService queries owned purchases and product
 * details. Purchase lists, whether from those queries or from onPurchasesUpdated, go through
 * processPurchases. It checks each signature and then either consumes the purchase or acknowledges
 * it. Results are recorded in PurchaseLogic and saved through TF_wsNewPurchase. launchPurchaseFlow
 * re-checks which purchases are held before it starts the flow. The chosen offer is kept in shared
 * preferences until a purchase is saved, and then cleared. State is always posted rather than set,
 * so the billing callbacks can update it.
 */
package com.valtetor.sudoku.utils.billing;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.tasks.TF_wsNewPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements both listener interfaces so that the client builder and each product query can pass
 * this object as the callback.
 */
public class BillingManager implements PurchasesUpdatedListener, ProductDetailsResponseListener {

    private static final String TAG = "css.u.b_BM";
    /**
     * Preference keys for the offer data stored when a subscription flow starts; savePurchase
     * reads that data back.
     */
    private static final String KEY_OFFER_TOKEN = "css.u.b_BM_001";
    private static final String KEY_OFFER_DEBUG_INFO = "css.u.b_BM_002";

    private BillingClient billingClient;
    /**
     * Raw lists, with String elements assumed by the casts below. A null array becomes an empty
     * list.
     */
    private final List inAppSkus;
    private final List subsSkus;
    private final Set consumableSkus;
    private final PurchaseLogic purchaseLogic;

    /**
     * Maps each configured product id to its own MutableLiveData of ProductDetails. The keys are
     * fixed in the constructor, and product details for ids not in this map are only logged.
     */
    private final Map productLiveData = new HashMap<>();
    public enum BillingState {
        SERVICE_UNAVAILABLE, SERVICE_READY, PURCHASE_LAUNCHED, PURCHASE_IN_PROGRESS,
        PURCHASE_PENDING, PURCHASE_COMPLETED, PURCHASE_CANCELLED, PURCHASE_ERROR
    }
    /**
     * Purchase and connection status for the UI. Every change is posted rather than set.
     */
    private final MutableLiveData state = new MutableLiveData<>();
    /**
     * Stops consumeAsync from being issued twice for the same purchase. Entries are removed in
     * onConsumeResult whatever the result, so a failed consumption can be tried again later.
     */
    private final Set pendingConsumptions = new HashSet<>();
    /**
     * Starts four hours in the past so the first freshness check always passes. For example, with
     * elapsedRealtime at 1000 ms: 1000 - (-14,400,000) = 14,401,000, which is greater than
     * 14,400,000.
     */
    private long lastProductQueryTime = -4 * 60 * 60 * 1000;
    /**
     * Holds -1 until the first onPurchasesUpdated call, and is set back to -1 when an OK response
     * carries a null list.
     */
    private int lastResponseCode = -1;
    /**
     * Null SKU arrays become empty lists. The connection is started before the product LiveData is
     * registered, and products are queried only from the connection callback.
     */
    private BillingManager(Application application,
                           String[] inAppSkus, String[] subsSkus, String[] consumableSkus) {
        SoodexApp.logDebug(TAG, "Creating Billing client.");
        // Pending purchases are enabled, and purchase updates are routed to onPurchasesUpdated
        // through setListener(this).
        billingClient = BillingClient.newBuilder(application).enablePendingPurchases().setListener(this).build();
        this.inAppSkus = inAppSkus == null ? new ArrayList<>() : Arrays.asList(inAppSkus);
        this.subsSkus = subsSkus == null ? new ArrayList<>() : Arrays.asList(subsSkus);
        this.consumableSkus = new HashSet<>();
        if(consumableSkus != null) {
            this.consumableSkus.addAll(Arrays.asList(consumableSkus));
        }
        // PurchaseLogic gets the same list objects, so the index lookups it makes see this
        // configuration.
        purchaseLogic = new PurchaseLogic(this.inAppSkus, this.subsSkus);
        SoodexApp.logDebug(TAG, "Starting Service.");
        connectService();
        initProducts();
    }
    /**
     * Set to true only by a successful setup and to false by a disconnect. runWhenConnected reads
     * it to decide whether to reconnect.
     */
    private boolean serviceConnected;
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile BillingManager instance;
    private void initProducts() {
        registerProductLiveData(inAppSkus);
        registerProductLiveData(subsSkus);
    }
    /**
     * Any exception during verification counts as an invalid signature, so the purchase is skipped
     * instead of the failure spreading to the caller.
     */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            return Security.verifyPurchase(SoodexApp.getBillingKey(), purchase.getOriginalJson(),
                    purchase.getSignature());
        } catch (Exception e) {
            SoodexApp.logError(TAG,
                    "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }


    /**
     * On OK, saves the purchase together with the stored offer data, clears that data, credits the
     * consumable and posts COMPLETED. On failure it only logs, so the state stays at the
     * PURCHASE_IN_PROGRESS that consumePurchase posted.
     */
    private void onConsumeResult(Purchase purchase, BillingResult billingResult, String purchaseToken) {
        pendingConsumptions.remove(purchase);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            SoodexApp.logDebug(TAG, "Consumption successful. Delivering entitlement.");
            // savePurchase reads the offer token and debug info before clearOfferData removes
            // them, so these two lines must keep this order.
            TF_wsNewPurchase.savePurchase(purchase.getOriginalJson(), purchase.getSignature(), getOfferToken(), getOfferDebugInfo());
            clearOfferData();
            purchaseLogic.consumePurchase(purchase);
            state.postValue(BillingState.PURCHASE_COMPLETED);
        } else {
            SoodexApp.logError(TAG, "Error while consuming: " + billingResult.getDebugMessage());
        }
        SoodexApp.logDebug(TAG, "End consumption flow.");
    }

    /**
     * Treats every acknowledged purchase as a subscription. setProductType switches to SUBS and
     * resets the flags, so only this one purchase decides the subscription pro state passed to
     * applyEntitlements.
     */
    private void onAcknowledgeResult(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            TF_wsNewPurchase.savePurchase(purchase.getOriginalJson(), purchase.getSignature(), getOfferToken(), getOfferDebugInfo());
            clearOfferData();
            state.postValue(BillingState.PURCHASE_COMPLETED);
            purchaseLogic.setProductType(BillingClient.ProductType.SUBS);
            purchaseLogic.recordPurchase(purchase);
            purchaseLogic.applyEntitlements();
            SoodexApp.logDebug(TAG, "Purchase acknowledged OK!");
        } else {
            // A failed acknowledgement moves an in-progress purchase to PENDING. Any other state
            // is left as it is.
            if (state.getValue().equals(BillingState.PURCHASE_IN_PROGRESS)) {
                state.postValue(BillingState.PURCHASE_PENDING);
            }
            SoodexApp.logDebug(TAG, "Purchase acknowledged ERROR. Response code:" + billingResult.getResponseCode());
        }
    }

    /**
     * productList tells which query produced the list, by equality with the configured SKU lists.
     * A null productList, as passed by onPurchasesUpdated, gives the type "". In that case flags
     * are still recorded, but applyEntitlements does nothing. If both SKU lists are equal, for
     * example both empty, INAPP wins.
     */
    private void processPurchases(List purchaseList, List productList) {
        if ((billingClient != null) && (purchaseList != null) ) {

            String productType = "";
            if(inAppSkus.equals(productList)) {
                productType = BillingClient.ProductType.INAPP;
            } else if(subsSkus.equals(productList)) {
                productType = BillingClient.ProductType.SUBS;
            }

            SoodexApp.logInfo(TAG, "processPurchaseList(Product Type: " + productType +") Products:" + purchaseList.size());
            // Resets lifetimePurchased and gpaPurchased, so the entitlements reflect only this
            // list.
            purchaseLogic.setProductType(productType);
            Iterator iter = purchaseList.iterator();
            while(iter.hasNext()){
                Purchase purchase =  (Purchase) iter.next();
                // Only purchases in state 1 are handled. Every other state is skipped completely:
                // it is not consumed, acknowledged or recorded.
                if (purchase.getPurchaseState() == 1) {
                    if (isSignatureValid(purchase)) {
                        // Grant entitlement to the user
                        boolean isConsumable = false;
                        // isConsumable ends true when the last product checked is consumable and
                        // no non-consumable product follows a consumable one. For example, [c1,
                        // c2] is consumed, while [c1, n1] stops the loop with false.
                        Iterator iter2 = purchase.getProducts().iterator();
                        while(iter2.hasNext()){
                            String skuName = (String) iter2.next();
                            if (consumableSkus.contains(skuName)) {
                                isConsumable = true;
                            } else if (isConsumable) {
                                // Error case. Do not acknowledge  Yet.
                                isConsumable = false;
                                SoodexApp.logError(TAG,
                                        "Purchase cannot contain a mixture of consumable "
                                                + "and non-consumable items: "
                                                + purchase.getProducts().toString());
                                break;
                            }
                        }
                        // all skus are consumable, consume them
                        if (isConsumable) {
                            consumePurchase(purchase);
                            continue;
                        }
                        // Grant entitlement to the user.
                        if(!purchase.isAcknowledged()) {
                            // Only logging is done here; an empty product list would make get(0)
                            // throw, and the exception is ignored.
                            try {
                                SoodexApp.logDebug(TAG, "Purchase to be acknowledged :" + purchase.getProducts().get(0));
                            }
                            catch(Exception e){}
                            state.postValue(BillingState.PURCHASE_IN_PROGRESS);
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(
                                    acknowledgePurchaseParams,
                                    billingResult -> onAcknowledgeResult(purchase, billingResult));
                        }
                        else {
                            // Already acknowledged purchases only set flags, which the single
                            // applyEntitlements call below turns into user state.
                            purchaseLogic.recordPurchase(purchase);
                        }
                    } else {
                        SoodexApp.logError(TAG,
                                "Invalid signature on purchase. Check to make sure your public key is correct.");
                    }
                }
            }
            // Runs once for the whole list, even when no purchase was recorded. In that case the
            // type's pro flags are applied as false.
            purchaseLogic.applyEntitlements();
        }
        else {
            SoodexApp.logDebug(TAG, "Empty purchase list.");
        }
    }

    /**
     * Skips a purchase that already has a consumption in flight, then posts IN_PROGRESS and sends
     * the result to onConsumeResult.
     */
    private void consumePurchase(Purchase purchase) {
        if (pendingConsumptions.contains(purchase)) {
            // Already consuming this, skip
            return;
        }
        pendingConsumptions.add(purchase);
        state.postValue(BillingState.PURCHASE_IN_PROGRESS);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.consumeAsync(
                consumeParams,
                (billingResult, purchaseToken) ->
                        onConsumeResult(purchase, billingResult, purchaseToken));
    }
    /**
     * When the client is not connected, a new connection is started and the runnable runs only if
     * setup returns OK. If setup fails, the runnable is dropped and SERVICE_UNAVAILABLE is posted.
     */
    private void runWhenConnected(Runnable runnable) {
        if (serviceConnected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }
    /**
     * Sends up to two async queries, one for in-app products and one for subscriptions. Both
     * answer in onProductDetailsResponse. Each query runs only if its list is non-empty and its
     * feature check returns OK.
     */
    private void queryProductDetails() {
        if(inAppSkus != null && !inAppSkus.isEmpty() &&
           billingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<QueryProductDetailsParams.Product> skus = new ArrayList<>();
            for (String inAppSku : (List<String>)inAppSkus) {
                skus.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(inAppSku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(skus)
                    .build();
            billingClient.queryProductDetailsAsync(params, this);
        }

        if(subsSkus != null && !subsSkus.isEmpty() &&
           billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<QueryProductDetailsParams.Product> skus = new ArrayList<>();
            for (String subsSku: (List<String>)subsSkus) {
                skus.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(subsSku)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
            }

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(skus)
                    .build();
            billingClient.queryProductDetailsAsync(params, this);
        }
    }

    /**
     * A null token removes the key, so getOfferToken then returns its default.
     */
    public static void setOfferToken(String token) {
        if (token != null) {
            SoodexApp.getSpMgr().putString(KEY_OFFER_TOKEN, token);
        } else{
            SoodexApp.getSpMgr().removeKey(KEY_OFFER_TOKEN);
        }
    }

    public static void setOfferDebugInfo(String debugInfo) {
        if (debugInfo != null) {
            SoodexApp.getSpMgr().putString(KEY_OFFER_DEBUG_INFO, debugInfo);
        } else{
            SoodexApp.getSpMgr().removeKey(KEY_OFFER_DEBUG_INFO);
        }
    }

    /**
     * Each product gets a LiveData whose onActive refreshes all product details when the last
     * successful query is more than four hours (14,400,000 ms) old.
     */
    private void registerProductLiveData(List skuList) {
        Iterator iter = skuList.iterator();
        while(iter.hasNext()) {
            final String sku = (String) iter.next();
            MutableLiveData liveData =
                    new MutableLiveData() {
                        @Override
                        protected void onActive() {
                            if (SystemClock.elapsedRealtime() - lastProductQueryTime
                                > 4 * 60 * 60 * 1000) {
                                // The timestamp is updated before querying, so several observers
                                // becoming active together start only one query.
                                // onProductDetailsResponse then stamps it again, or rewinds it on
                                // failure.
                                lastProductQueryTime = SystemClock.elapsedRealtime();
                                Log.v(TAG, "Products not fresh, requerying");
                                queryProductDetails();
                            }
                        }
                    };
            productLiveData.put(sku, liveData);
        }
    }

    /**
     * Only the first call uses its arguments; later calls return the existing instance unchanged.
     */
    public static BillingManager getInstance (Application application, String[] inAppSkus,
                                              String[] subsSkus, String[] consumableSkus) {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(application, inAppSkus, subsSkus, consumableSkus);
                }
            }
        }
        return instance;
    }
    public boolean isFeatureSupported(String feature) {
        return (billingClient.isFeatureSupported(feature).getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    /**
     * Once setup succeeds, posts SERVICE_READY and then reloads owned purchases and product
     * details.
     */
    public void connectService() {
        startConnection(new Runnable() {
            @Override
            public void run() {
                state.postValue(BillingState.SERVICE_READY);
                SoodexApp.logDebug(TAG, "Service Connected. Querying inventory.");
                queryPurchases();
                queryProductDetails();
            }
        });
    }
    /**
     * Posts SERVICE_READY without checking serviceConnected.
     */
    public void markServiceReady() {
        state.postValue(BillingState.SERVICE_READY);
    }
    // Billing client callback methods
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List list) {
        // On OK, each ProductDetails is posted to the LiveData registered under its product id.
        int resultCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (resultCode) {
            case BillingClient.BillingResponseCode.OK:
                SoodexApp.logDebug(TAG,
                        "onProductDetailsResponse Result: " + resultCode + " List:" + list.toString());
                // An empty OK list is logged as an error, but it still counts as a successful
                // query when the timestamp is set below.
                if (list.isEmpty()) {
                    SoodexApp.logError(TAG,
                            "onProductDetailsResponse: Found null or empty ProductDetails. "
                                    + "Check to see if the SKUs you requested are correctly published "
                                    +"in the Google Play Console.");
                    break;
                } else {
                    for (ProductDetails productDetails : (List<ProductDetails>)list) {
                        String skuName = productDetails.getProductId();
                        MutableLiveData liveData = (MutableLiveData) productLiveData.get(skuName);
                        if (liveData != null) {
                            liveData.postValue(productDetails);
                        } else {
                            SoodexApp.logError(TAG, "Unknown product: " + skuName);
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                SoodexApp.logError(TAG, "onProductDetailsResponse: " + resultCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                SoodexApp.logDebug(TAG, "onProductDetailsResponse: " + resultCode + " " + debugMessage);
                break;
            default:
                Log.wtf(TAG, "onProductDetailsResponse: " + resultCode + " " + debugMessage);
        }

        // A success records the time. Any failure rewinds the time to four hours back, so the next
        // onActive queries again right away.
        if(resultCode == BillingClient.BillingResponseCode.OK) {
            lastProductQueryTime = SystemClock.elapsedRealtime();
        }
        else {
            lastProductQueryTime = -4 * 60 * 60 * 1000;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        // The raw code is kept for getLastResponseCode. OK lists are processed with a null product
        // list: acknowledgements and consumptions still happen, but entitlements are applied only
        // through the acknowledge and consume callbacks.
        lastResponseCode = billingResult.getResponseCode();
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (list != null)
                    processPurchases(list, null);
                else {
                    SoodexApp.logDebug(TAG, "Null Purchase List Returned from OK response!");
                    lastResponseCode = -1;
                    state.postValue(BillingState.PURCHASE_ERROR);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                SoodexApp.logInfo(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                state.postValue(BillingState.PURCHASE_CANCELLED);
                break;
            default:
                SoodexApp.logWarning(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode() + " DebugMessage:" + billingResult.getDebugMessage());
                state.postValue(BillingState.PURCHASE_ERROR);
        }
    }

    /**
     * Each call registers a new state listener. onConnected runs only after an OK setup, and it is
     * skipped when null.
     */
    private void startConnection(Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupBillingResult) {
                SoodexApp.logDebug(TAG, "Setup finished." + setupBillingResult.getDebugMessage() + " ResponseCode: " + setupBillingResult.getResponseCode());

                if (setupBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    serviceConnected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
                else {
                    state.postValue(BillingState.SERVICE_UNAVAILABLE);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag. A reconnect happens on the next runWhenConnected call.
                serviceConnected = false;
            }
        });
    }

    /**
     * Needs the product's ProductDetails to be loaded in its LiveData already. Purchases of the
     * product's type are queried again, and the flow starts only when the product is not held, or
     * when exactly one held subscription holds it; that subscription then becomes the replacement
     * target.
     */
    public void launchPurchaseFlow(Activity activity, final String productId,final String offerToken,
                                   String... oldSkus) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                state.postValue(BillingState.PURCHASE_LAUNCHED);
                // A productId with no registered LiveData posts PURCHASE_ERROR right away.
                LiveData liveData = (LiveData) productLiveData.get(productId);
                if (liveData != null) {
                    ProductDetails details = (ProductDetails)liveData.getValue();
                    if ((details != null) && (billingClient != null)) {
                        QueryPurchasesParams params =
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(details.getProductType())
                                        .build();
                        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                                // Collects purchases that contain productId, but only when
                                // productId is also one of the subscription SKUs.
                                List heldSubscriptions = new LinkedList<Purchase>();
                                boolean isProductInList = false;
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (purchases != null) {
                                        Iterator purchaseIt = purchases.iterator();
                                        while (purchaseIt.hasNext()) {
                                            Purchase purchase = (Purchase) purchaseIt.next();
                                            Iterator skuIt = purchase.getProducts().iterator();
                                            while (skuIt.hasNext()) {
                                                String sku = (String) skuIt.next();
                                                if (sku.equals(productId)) {
                                                    isProductInList = true;
                                                    Iterator subsSkuIt = subsSkus.iterator();
                                                    while (subsSkuIt.hasNext()) {
                                                        String subsSku = (String) subsSkuIt.next();
                                                        if (subsSku.equals(productId)) {
                                                            if (!heldSubscriptions.contains(purchase)) {
                                                                heldSubscriptions.add(purchase);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    SoodexApp.logDebug(TAG, "Product: " + productId + " Purchased?" + isProductInList +
                                            " HeldSubscriptions: " + heldSubscriptions.size());
                                    // Example: an in-app product already owned gives
                                    // isProductInList true and size 0. No flow starts and no state
                                    // is posted, so the state stays PURCHASE_LAUNCHED. One held
                                    // subscription gives size 1 and launches as a replacement.
                                    if (!isProductInList || heldSubscriptions.size() == 1) {
                                        // Kick off the billing flow.
                                        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                                        ImmutableList pdpList;
                                        if(details.getProductType().equals("subs")) {
                                            pdpList = ImmutableList.from(new
                                                    BillingFlowParams.ProductDetailsParams[]{
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(details)
                                                            .setOfferToken(offerToken)
                                                            .build()
                                            });

                                            // Finds the offer whose token matches and stores its
                                            // base plan id under the offer-token key, along with
                                            // readable debug info. Both are saved with the
                                            // purchase and then cleared.
                                            if(details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
                                                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails :
                                                        details.getSubscriptionOfferDetails()) {
                                                    if (offerToken.equals(
                                                            subscriptionOfferDetails.getOfferToken())) {
                                                        setOfferToken(subscriptionOfferDetails.getBasePlanId());
                                                        setOfferDebugInfo("ID: " + subscriptionOfferDetails.getOfferId() + " Plan: " +
                                                                subscriptionOfferDetails.getBasePlanId()+ " Tags: " +
                                                                subscriptionOfferDetails.getOfferTags());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            pdpList = ImmutableList.from(new
                                                    BillingFlowParams.ProductDetailsParams[]{
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(details)
                                                            .build()
                                            });
                                        }
                                        flowParamsBuilder.setProductDetailsParamsList(pdpList);

                                        if (details.getProductType().equals("subs")) {
                                            // Exactly one held subscription is replaced, using its
                                            // purchase token and replacement mode 6.
                                            if (heldSubscriptions.size() == 1) {
                                                Purchase oldPurchase = (Purchase) heldSubscriptions.get(0);
                                                BillingFlowParams.SubscriptionUpdateParams.Builder updateParamsBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                                                updateParamsBuilder.setSubscriptionReplacementMode(6);
                                                updateParamsBuilder.setOldPurchaseToken(oldPurchase.getPurchaseToken());
                                                flowParamsBuilder.setSubscriptionUpdateParams(updateParamsBuilder.build());
                                            }
                                        }
                                        BillingResult launchBillingResult =
                                                billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
                                        // Only a failed launch posts an error here. The purchase
                                        // outcome arrives later through onPurchasesUpdated.
                                        if (launchBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            SoodexApp.logError(TAG, "Billing failed: + " + launchBillingResult.getDebugMessage());
                                            state.postValue(BillingState.PURCHASE_ERROR);
                                        }
                                    }
                                } else {
                                    SoodexApp.logError(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                                    state.postValue(BillingState.PURCHASE_ERROR);
                                }
                            }
                        });
                    } else {
                        SoodexApp.logError(TAG, "ProductDetails not found for: " + productId);
                        state.postValue(BillingState.PURCHASE_ERROR);
                    }
                } else {
                    state.postValue(BillingState.PURCHASE_ERROR);
                }
            }
        });
    }


    /**
     * Runs an in-app query and, when subscriptions are supported, a subscription query. Each
     * result is processed with its own SKU list, so entitlements are applied separately for each
     * type and combined by the ProUnifier.
     */
    public void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((billingClient != null)) {
                        final long startTime = System.currentTimeMillis();
                        // Must come before the queries, because their callbacks call
                        // applyEntitlements on this unifier. A fresh unifier also forgets the
                        // previous round's results.
                        purchaseLogic.createProUnifier();

                        QueryPurchasesParams pbParams = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build();
                        billingClient.queryPurchasesAsync(pbParams, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                                SoodexApp.logInfo(TAG, "Querying purchases INAPP elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    processPurchases(purchases, inAppSkus);
                                } else {
                                    SoodexApp.logWarning(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode() + " result:  " + billingResult.getDebugMessage());
                                }
                            }
                        });

                        // If subscriptions are supported, query them as well
                        if (isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                            pbParams = QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build();
                            billingClient.queryPurchasesAsync(pbParams, new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                                    SoodexApp.logInfo(TAG, "Querying purchases SUBS elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        processPurchases(purchases, subsSkus);
                                    } else {
                                        SoodexApp.logWarning(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode() + " result:  " + billingResult.getDebugMessage());
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Exceptions raised while building or sending the queries are logged and do
                    // not reach the caller.
                    SoodexApp.logException(e);
                }
            }
        });
    }


    // User interface facing methods
    public final LiveData getState() {
        return state;
    }

    /**
     * Returns null for a SKU that was never registered.
     */
    public final LiveData getProductLiveData(String sku) {
        return (LiveData) productLiveData.get(sku);
    }

    public int getLastResponseCode() {
        return lastResponseCode;
    }

    /**
     * Returns the stored base plan id, or the default when no offer is stored.
     */
    public static String getOfferToken() {
        return SoodexApp.getSpMgr().getString(KEY_OFFER_TOKEN, "");
    }

    public static String getOfferDebugInfo() {
        return SoodexApp.getSpMgr().getString(KEY_OFFER_DEBUG_INFO, "");
    }
    /**
     * Called after each saved purchase, so a later purchase never reuses an earlier offer's data.
     */
    public static void clearOfferData() {
        setOfferToken(null);
        setOfferDebugInfo(null);
    }
}
