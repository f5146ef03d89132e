/*
 * Shows a full-screen purchase dialog that lists subscription plans and a one-time refill product
 * from the billing manager, lets the user pick a plan, and starts the purchase flow. onViewCreated
 * wires everything in order: it restores the selected plan, decrypts the two product ids,
 * registers three LiveData observers, attaches click listeners and refreshes the account view. The
 * subscription observer builds plan cards into a horizontal strip and fills plansById, and the
 * subscribe button later uses selectedPlanId to look up an offer token there. The billing state
 * observer turns purchase progress into a LockCode, and applyLockState shows at most one of three
 * overlay layers (unavailable, lock, error) above the content. The subscribe, refill and terms
 * buttons act only while lockState is UNLOCKED.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.billing.BillingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nl.dionsegijn.konfetti.xml.KonfettiView;

public class PurchaseDialog extends SDX_DialogFragment {
    // ############################### CONSTANTS ####################################################
    // ****************************** SIZES ******************************************************
    private final float planCardHeight = 120f;
    /**
     * Base text sizes in dp for a card's title, price and trial lines, converted to pixels before
     * use. The highlighted card scales them to 31.2, 33.6 and 19.5 dp.
     */
    private final float titleTextSize = 24f;
    private final float priceTextSize = 24f;
    private final float trialTextSize = 15f;
    /**
     * Description size in sp for the lock overlay. UNLOCKED resets it to 20 sp and PURCHASE_OK
     * enlarges it to 30 sp.
     */
    private final float extraTextSize = 20f;

    // ############################### MEMBERS ######################################################
    // ****************************** APPLICATION ************************************************
    // ------------------------------ CONTEXT ----------------------------------------------------
    private View rootView;
    /**
     * Set in onAttach. It is cast to MainActivity for toasts, sign-in and the purchase flow, so
     * the dialog must be hosted by that activity.
     */
    private Context context;

    // ------------------------------ BILLING ----------------------------------------------------
    private BillingManager billing;
    /**
     * Product ids are decrypted in onViewCreated from string resources using the app hash. If
     * decryption throws they stay null, while the rest of the setup still runs.
     */
    private String subsSku;
    private String consumableSku;

    // ------------------------------ MISC -------------------------------------------------------
    private KonfettiMgr konfetti;

    // ****************************** CACHE ******************************************************
    private String selectedPlanId;
    /**
     * Raw map from base plan id to OfferPlanData, filled by the subscription observer. When one
     * offer has several pricing phases, each phase is written under the same id, so the last phase
     * processed is the one kept here.
     */
    private final Map plansById = new HashMap<String, OfferPlanData>();
    /**
     * Limits the reconnect on SERVICE_UNAVAILABLE to one attempt per dialog instance, so a lasting
     * outage does not call connectService again on every emission.
     */
    private boolean connectRetried = false;

    // ############################### METHODS ######################################################
    // ****************************** PRIVATE METHODS ********************************************
    private void startFeatureAnimations() {
        // Slides the five feature rows in with the same animation, each starting 100 ms after the
        // previous one (0, 100, 200, 300, 400 ms) so they cascade. A fresh Animation is loaded per
        // row because the start offset belongs to the instance.
        try {
            Animation ani;

            ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            rootView.findViewById(R.id.purchase_tvProFeature01).startAnimation(ani);

            ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            ani.setStartOffset(100);
            rootView.findViewById(R.id.purchase_tvProFeature02).startAnimation(ani);

            ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            ani.setStartOffset(200);
            rootView.findViewById(R.id.purchase_tvProFeature03).startAnimation(ani);

            ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            ani.setStartOffset(300);
            rootView.findViewById(R.id.purchase_tvProFeature04).startAnimation(ani);

            ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            ani.setStartOffset(400);
            rootView.findViewById(R.id.purchase_tvProFeature05).startAnimation(ani);
        } catch (Resources.NotFoundException nex) {
            // A missing animation resource is only logged; rows started before the failure keep
            // animating.
            SoodexApp.logException(nex);
        }
    }

    //*******************************************************************************************
    private void refreshPlanSelection() {
        // Re-applies the highlight to every plan id in the map: the card matching selectedPlanId
        // is enlarged and the others are reset. The id is then copied onto the subscribe button's
        // tag.
        Iterator iterator;

        // Does nothing until the view has been inflated in onCreateView.
        if (rootView != null) {
            iterator = plansById.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iterator.next();
                highlightPlan((String)mapEntry.getKey(), ((String) mapEntry.getKey()).equals(selectedPlanId));
            }
            // The tag is the link between the visible selection and the purchase: the subscribe
            // click handler reads it to find the offer token in plansById.
            rootView.findViewById(R.id.purchase_tvBtnSubscribe).setTag(selectedPlanId);
            rootView.findViewById(R.id.purchase_tvBtnSubscribe).setEnabled(true);
        }
    }

    //*******************************************************************************************
    private void highlightPlan(String tag, boolean highlight) {
        // Finds the card by its plan-id tag and styles it. Highlighted cards get a purple frame,
        // 168 x 144 dp and scaled text; others get a grey frame, 120 dp square and base text
        // sizes.
        float card_height = planCardHeight;
        float card_width= planCardHeight;
        int resId;
        // findViewWithTag returns the first view whose tag equals the id, or null when no card
        // carries it; in that case nothing changes.
        View v = rootView.findViewWithTag(tag);

        if (v != null) {
            float scalePriceSize;
            float scaleTitleSize = titleTextSize;
            float scaleTrialSize = trialTextSize;

            if (highlight) {
                scalePriceSize = priceTextSize;

                resId = R.drawable.btn_frame_purple;
                card_width = (float) (planCardHeight * 1.4);
                card_height = (float) (planCardHeight * 1.2);
                scaleTitleSize = (float) (titleTextSize * 1.3);
                scalePriceSize = (float) (priceTextSize * 1.4);
                scaleTrialSize = (float) (trialTextSize * 1.3);
                // The card's final x is only known after layout applies its new size. A one-shot
                // pre-draw listener therefore scrolls the strip to the card at that point,
                // removing itself first so it fires once.
                v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        try {
                            View card = rootView.findViewWithTag(tag);
                            card.getViewTreeObserver().removeOnPreDrawListener(this);
                            ((HorizontalScrollView) rootView.findViewById(R.id.purchase_svSubscriptions)).smoothScrollTo((int) card.getX(), 0);
                        } catch (Exception ex) {
                            SoodexApp.logException(ex);
                        }
                        // Returning false cancels the current drawing pass, and a new pass
                        // follows.
                        return false;
                    }
                });
                ((HorizontalScrollView) rootView.findViewById(R.id.purchase_svSubscriptions)).smoothScrollTo(v.getScrollX(), 0);
            } else {
                resId = R.drawable.btn_frame_grey;
                scalePriceSize = priceTextSize;
            }

            // Sizes are given in dp and converted with the resources' density. The params object
            // is changed and then set back so the view is laid out again.
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = (int) SoodexTools.dpToPx(getResources(), card_width);
            params.height = (int) SoodexTools.dpToPx(getResources(), card_height);
            v.setLayoutParams(params);
            v.setBackgroundResource(resId);
            ((TextView_Soodex) v.findViewById(R.id.subscriptionPlan_tvTitle)).setOriginalTextSize(SoodexTools.dpToPx(getResources(), scaleTitleSize));
            ((TextView_Soodex) v.findViewById(R.id.subscriptionPlan_tvPrice)).setOriginalTextSize(SoodexTools.dpToPx(getResources(), scalePriceSize));
            ((TextView_Soodex) v.findViewById(R.id.subscriptionPlan_tvTrial)).setOriginalTextSize(SoodexTools.dpToPx(getResources(), scaleTrialSize));
        }
    }

    //*******************************************************************************************
    private boolean canStartPurchase() {

        // Checks the network first, then a signed-in account. Without a network it shows an error
        // toast; without an account it asks MainActivity to enable sign-in. Both cases return
        // false, so no purchase flow starts.
        if (SoodexApp.isNetworkConnected()) {
            if (SoodexApp.getSignInAccount() != null) {
                return true;
            } else {
                ((MainActivity) context).setSignInEnabled(true);
            }
        } else {
            ((MainActivity) context).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
        }
        return false;
    }

    //*******************************************************************************************
    private boolean observeProducts() {

        // All three observers are tied to the view lifecycle: they are removed with the view and
        // deliver only once it is at least started, which is after onViewCreated has also run
        // setupListeners. Returns false only when registering throws, for example when billing is
        // null.
        try {
            billing.getProductLiveData(subsSku).observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
                @Override
                public void onChanged(ProductDetails productDetails) {

                    // Emissions without subscription offers are ignored, and any cards already
                    // shown stay as they are.
                    if ((productDetails != null) && (productDetails.getSubscriptionOfferDetails() != null) &&
                            (!productDetails.getSubscriptionOfferDetails().isEmpty())) {

                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        LinearLayout laySubs = (LinearLayout) rootView.findViewById(R.id.purchase_laySubscriptions);
                        // Old cards are removed so each emission rebuilds the strip. plansById is
                        // not cleared, so ids from earlier emissions stay in it.
                        laySubs.removeAllViews();

                        ArrayList<OfferPlanData> plans = new ArrayList<OfferPlanData>();
                        for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                            for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                                // priceMicros is the price in millionths of the currency unit; for
                                // example, 4.99 is 4,990,000. This lets prices be compared as
                                // longs.
                                OfferPlanData plan = new OfferPlanData(offer.getBasePlanId(), phase.getPriceAmountMicros(), phase.getFormattedPrice(), offer.getOfferToken());
                                plansById.put(plan.getPlanId(), plan);
                                plans.add(plan);
                            }
                        }

                        // Orders entries from cheapest to most expensive. With phases of 9,990,000
                        // and 4,990,000 micros, the 4.99 card is added first.
                        Collections.sort(plans, new Comparator<OfferPlanData>() {
                            @Override
                            public int compare(OfferPlanData first, OfferPlanData second) {
                                return Long.valueOf(first.getPriceMicros()).compareTo(second.getPriceMicros());
                            }
                        });

                        // One card is added per list entry, so an id repeated across phases
                        // produces repeated cards with the same tag.
                        for (OfferPlanData plan : plans) {
                            String planId = plan.getPlanId();
                            // With no saved or clicked selection, the first card after sorting
                            // (the cheapest) becomes selected. A selection restored in
                            // onViewCreated is kept.
                            if (selectedPlanId == null) {
                                selectedPlanId = planId;
                            }

                            // Title and trial texts come from string resources named after the
                            // plan id. For example, plan id p1 reads PU_subs_p1_title and
                            // PU_subs_p1_trial, so each base plan needs both strings.
                            String planTitle = getString(context.getResources().getIdentifier("PU_subs_" + planId + "_title", "string", SoodexApp.getAppPackageName()));
                            if (planTitle == null) {
                                planTitle = planId;
                            }
                            String planTrial = getString(context.getResources().getIdentifier("PU_subs_" + planId + "_trial", "string", SoodexApp.getAppPackageName()));
                            String price = plan.getFormattedPrice();
                            SpannableString spanPrice = new SpannableString(price);
                            // When the third-last character is not a digit, the last two are
                            // styled as cents. For example, "$4.99" has "." there, so "99" is
                            // raised and drawn at 60% size. The substring needs a price of at
                            // least three characters.
                            if (!price.substring(price.length() - 3, price.length() - 2).matches("[0-9]")) {
                                spanPrice.setSpan(new SuperscriptSpan(), price.length() - 2, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanPrice.setSpan(new RelativeSizeSpan(0.6f), price.length() - 2, price.length(), 0);
                            }
                            // Inflated with laySubs as the parent for layout params but attached
                            // explicitly below. The plan-id tag is how highlightPlan finds the
                            // card and how planClickListener identifies it.
                            ConstraintLayout frm = (ConstraintLayout) inflater.inflate(R.layout.subscription_plan, laySubs, false);
                            frm.setTag(planId);
                            frm.setOnClickListener(planClickListener);
                            ((TextView_Soodex) frm.findViewById(R.id.subscriptionPlan_tvTitle)).setText(planTitle);
                            ((TextView_Soodex) frm.findViewById(R.id.subscriptionPlan_tvTrial)).setText(planTrial);
                            ((TextView_Soodex) frm.findViewById(R.id.subscriptionPlan_tvPrice)).setText(spanPrice);
                            laySubs.addView(frm);
                        }
                        // Highlights the selected card and enables the subscribe button once all
                        // cards exist.
                        refreshPlanSelection();
                    }
                }
            });
            // The refill observer shows the product's formatted price with the same cents styling
            // and enables the buy button. It then runs updateAccountState, which disables the
            // button again when the coin cap is reached, so the cap check has the last word.
            billing.getProductLiveData(consumableSku).observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
                @Override
                public void onChanged(@Nullable ProductDetails productDetails) {
                    if (productDetails!=null) {
                        SoodexApp.logDebug("css.g_PD", productDetails.getName());
                        String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        SpannableString spanPrice = new SpannableString(price);
                        if (!price.substring(price.length() - 3, price.length() - 2).matches("[0-9]")) {
                            spanPrice.setSpan(new SuperscriptSpan(), price.length() - 2, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanPrice.setSpan(new RelativeSizeSpan(0.6f), price.length() - 2, price.length(), 0);
                        }
                        ((TextView_Soodex) rootView.findViewById(R.id.purchase_tvRefill_price)).setText(spanPrice);
                        rootView.findViewById(R.id.purchase_tvBtnBuyRefill).setEnabled(true);
                        updateAccountState();
                    }
                }
            });

            // Maps each BillingState onto a LockCode overlay. A state without a case here leaves
            // the overlay unchanged.
            billing.getState().observe(getViewLifecycleOwner(), new Observer<BillingManager.BillingState>() {
                @Override
                public void onChanged(@Nullable BillingManager.BillingState billingState) {

                    if (billingState!=null) {
                        try {
                            switch (billingState) {
                                case SERVICE_READY:
                                    setLockState(LockCode.UNLOCKED);
                                    break;
                                case SERVICE_UNAVAILABLE:
                                    setLockState(LockCode.ERROR_UNAVAILABLE);
                                    // Only the first SERVICE_UNAVAILABLE triggers a reconnect.
                                    // Later ones just keep the unavailable overlay, which
                                    // applyLockState shows through its default branch.
                                    if (!connectRetried) {
                                        connectRetried = true;
                                        billing.connectService();
                                    }
                                    break;
                                case PURCHASE_LAUNCHED:
                                    setLockState(LockCode.WAITING_PAYMENT);
                                    break;
                                case PURCHASE_IN_PROGRESS:
                                    setLockState(LockCode.PURCHASING);
                                    break;
                                case PURCHASE_PENDING:
                                    setLockState(LockCode.PURCHASE_PENDING);
                                    break;
                                case PURCHASE_COMPLETED:
                                    setLockState(LockCode.PURCHASE_OK);
                                    // Uses the KonfettiMgr created in setupListeners. The
                                    // PURCHASE_OK branch of applyLockState unlocks the dialog
                                    // again after 3 seconds.
                                    konfetti.burst(3000, 200);
                                    SoodexApp.getSoundMgr().playAchievementSound();
                                    // Each finished outcome (completed, cancelled, error) ends
                                    // with markServiceReady, called after the overlay for that
                                    // outcome has been set.
                                    billing.markServiceReady();
                                    break;
                                case PURCHASE_CANCELLED:
                                    setLockState(LockCode.UNLOCKED);
                                    billing.markServiceReady();
                                    break;
                                case PURCHASE_ERROR:
                                    String error;

                                    try {
                                        // Converts the last billing response code into a message.
                                        // The disconnected and unavailable texts embed the numeric
                                        // code via String.format, while already-owned uses a fixed
                                        // text. Any failure while building the message falls back
                                        // to a generic unknown-error string.
                                        int code = billing.getLastResponseCode();
                                        switch (code) {
                                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                                error = String.format(getString(R.string.PU_errorTimeoutDisconnected), code);
                                                break;
                                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                                error = String.format(getString(R.string.PU_errorUnavailable), code);
                                                break;
                                            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                                error = getString(R.string.PU_errorItemOwned);
                                                break;
                                            default:
                                                error = String.format(getString(R.string.PU_errorNotDefined), code);
                                                break;
                                        }
                                    } catch (Exception ex) {
                                        SoodexApp.logException(ex);
                                        error = getString(R.string.tt_error_unknow);
                                    }
                                    // Calls applyLockState directly because setLockState always
                                    // passes a null message.
                                    applyLockState(LockCode.ERROR, error);
                                    billing.markServiceReady();
                                    break;
                            }
                        } catch (Exception ex) {
                            // Exceptions are logged per emission, so one failing state does not
                            // stop the observer from handling later ones.
                            SoodexApp.logException(ex);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            SoodexApp.logException(ex);
            return false;
        }
        return true;
    }

    //*******************************************************************************************
    private void setupListeners() {

        // The KonfettiMgr must exist before a PURCHASE_COMPLETED emission arrives. Creating it
        // here is early enough because observers deliver only after the view lifecycle starts.
        konfetti = new KonfettiMgr((KonfettiView) rootView.findViewById(R.id.purchase_konfettiView));

        rootView.findViewById(R.id.purchase_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                rootView.findViewById(R.id.purchaseUnavailable_layRoot).setBackgroundResource(0);
                PurchaseDialog.this.dismiss();
            }
        });

        rootView.findViewById(R.id.purchase_tvBtnSubscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String planId;

                // The tag stays null until refreshPlanSelection stores a plan id. Taps while any
                // state other than UNLOCKED is active are ignored silently, without a click sound.
                if ((view.getTag() != null) && (lockState == LockCode.UNLOCKED)) {
                    planId = view.getTag().toString();
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    // The plan id from the tag selects the offer token, and subsSku is passed both
                    // as the product and as the last argument. If the id is missing from
                    // plansById, the resulting exception is logged and no flow launches.
                    if (canStartPurchase()) {
                        try {
                            ((SoodexApp) getActivity().getApplication()).getBillingManager()
                                    .launchPurchaseFlow((MainActivity) context, subsSku,
                                            ((OfferPlanData) plansById.get(planId)).getOfferToken(), subsSku);
                        } catch (Exception ex) {
                            SoodexApp.logException(ex);
                        }
                    }
                }
            }
        });

        rootView.findViewById(R.id.purchase_tvBtnBuyRefill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lockState == LockCode.UNLOCKED) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    // The refill is bought without an offer token, and the last argument is null.
                    if (canStartPurchase()) {
                        try {
                            ((SoodexApp) getActivity().getApplication()).getBillingManager()
                                    .launchPurchaseFlow((MainActivity) context, consumableSku, null, null);
                        } catch (Exception ex) {
                            SoodexApp.logException(ex);
                        }
                    }
                }
            }
        });

        rootView.findViewById(R.id.purchase_tvTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Terms open in an external browser only while unlocked.
                if (lockState == LockCode.UNLOCKED)
                    openUrl(getString(R.string.URL_TERMS));
            }
        });
        // These empty listeners make each overlay layer clickable, so taps on an overlay are
        // consumed there and do not reach the buttons beneath it.
        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setOnClickListener(PurchaseDialog::onUnavailableClick);
        rootView.findViewById(R.id.purchaseLock_layRoot).setOnClickListener(PurchaseDialog::onLockClick);
        rootView.findViewById(R.id.purchaseError_layRoot).setOnClickListener(PurchaseDialog::onErrorClick);
    }

    //*******************************************************************************************
    private void updateAccountState() {
        // Pro or trial users see the active-subscription label instead of the plan group.
        // INVISIBLE keeps the group's space in the layout, while the label uses GONE when hidden.
        try {
            if (rootView != null) {
                if (UserMgr.isPro() || UserMgr.isTrialActive()) {
                    rootView.findViewById(R.id.purchase_groupSubscription).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.purchase_tvSubscriptionActive).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.purchase_groupSubscription).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchase_tvSubscriptionActive).setVisibility(View.GONE);
                }

                // At or above the coin cap, the refill button is disabled and a notice is shown.
                // Below the cap only the notice is hidden, so the button keeps whatever enabled
                // state it had before.
                if (UserMgr.getCoins() >= UserMgr.getCoinCap()) {
                    rootView.findViewById(R.id.purchase_tvBtnBuyRefill).setEnabled(false);
                    rootView.findViewById(R.id.purchase_tvRefillDisabled).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.purchase_tvRefillDisabled).setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            // Any failure here is logged and closes the dialog.
            SoodexApp.logException(ex);
            dismiss();
        }
    }

    //*******************************************************************************************
    private void openUrl(String url) {

        try {
            // The intent is started from the host activity with FLAG_ACTIVITY_NEW_TASK. When no
            // app can handle the url, the exception is logged and nothing opens.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(browserIntent);
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }
    }

    //############################### PUBLIC METHODS #################################################
    public void applyLockState(LockCode lockCode, String errMsg) {

        // Records lockCode as the current state, then shows the matching overlay. The lock layer
        // with a spinner covers loading and purchase progress, the error layer covers pending and
        // error codes, and the unavailable layer covers the remaining code. Nothing happens before
        // the view exists.
        try {
            if (rootView != null) {
                // lockState changes before any view is touched, so even if a lookup below throws,
                // the click gates already follow the new state.
                lockState = lockCode;
                switch (lockCode) {
                    case UNLOCKED:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setTextSize(TypedValue.COMPLEX_UNIT_SP, extraTextSize);
                        // The subscription controls are re-enabled only when cards exist and a
                        // plan is selected, which undoes what PURCHASE_PENDING disabled.
                        if (((LinearLayout) rootView.findViewById(R.id.purchase_laySubscriptions)).getChildCount() > 0) {
                            rootView.findViewById(R.id.purchase_svSubscriptions).setEnabled(true);
                            if (selectedPlanId != null) {
                                rootView.findViewById(R.id.purchase_tvBtnSubscribe).setEnabled(true);
                            }
                        }
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        break;
                    case LOADING:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_loading));
                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        break;
                    case WAITING_PAYMENT:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasingWaiting));
                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        break;
                    case PURCHASING:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasing));
                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        break;
                    case PURCHASE_OK:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasingOk));
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setTextSize(TypedValue.COMPLEX_UNIT_SP, extraTextSize * 1.5f);
                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);

                        // new Handler() binds to the calling thread's looper. LiveData observers
                        // run on the main thread, so 3000 ms later this unlocks the dialog and
                        // refreshes the pro and coin views there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setLockState(LockCode.UNLOCKED);
                                updateAccountState();
                            }
                        }, 3000);
                        break;
                    case PURCHASE_PENDING:
                        // A pending purchase disables plan scrolling and the subscribe button. Its
                        // OK button only hides the layer and leaves lockState at PURCHASE_PENDING,
                        // so the gated buttons stay inert until another state is applied.
                        rootView.findViewById(R.id.purchase_svSubscriptions).setEnabled(false);
                        rootView.findViewById(R.id.purchase_tvBtnSubscribe).setEnabled(false);
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvTitle)).setText(getString(R.string.PU_errorTitleDelay));
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvDescription)).setText(getString(R.string.PU_purchaseErrorPending));
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);

                        // Each error case replaces the OK button's listener, so the button's
                        // action matches the last error shown.
                        rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SoodexApp.getSoundMgr().playButtonClickSound();
                                updateAccountState();
                                rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                            }
                        });
                        break;
                    case ERROR_INTERNET:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvDescription)).setText(getString(R.string.errmsg_NoInternet));
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);

                        rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SoodexApp.getSoundMgr().playButtonClickSound();
                                updateAccountState();
                                rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                            }
                        });
                        break;
                    case ERROR_ACCOUNT:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvDescription)).setText(getString(R.string.errmsg_authentication_reopen));
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);

                        // For account errors, OK opens sign-in instead of refreshing the account
                        // view.
                        rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SoodexApp.getSoundMgr().playButtonClickSound();
                                ((MainActivity)getActivity()).setSignInEnabled(true);
                                rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                            }
                        });
                        break;
                    case ERROR:
                        // A null message keeps whatever description the error layer showed last.
                        if (errMsg!=null) {
                            ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvDescription)).setText(errMsg);
                        }
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);

                        rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // After a general error, OK closes the whole dialog.
                                SoodexApp.getSoundMgr().playButtonClickSound();
                                updateAccountState();
                                PurchaseDialog.this.dismiss();
                            }
                        });
                        break;
                    // Reached by ERROR_UNAVAILABLE, the only code without its own case.
                    default:
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        break;
                }
            }
        } catch (Exception ex) {
            // The report includes lockState, which already holds the new code, plus the requested
            // code.
            SoodexApp.reportException(ex, "CurentLock:" + lockState + " LockCode: " + lockCode);
        }
    }

    //############################### ON EVENT METHODS ##############################################
    @Override
    public void onAttach(Context iContext) {

        super.onAttach(iContext);
        // Stored for the MainActivity casts and resource lookups. onAttach runs before
        // onCreateView, so it is set before any view work.
        context = iContext;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SoodexApp.logCrashMessage(getClass().getSimpleName());
        // The flags and background are applied to the host activity's window, not the dialog's
        // own: full screen with a transparent background.
        rootView = inflater.inflate(R.layout.dialog_purchase, container, false);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Persists only the selected plan id. Cards, prices and lock state are rebuilt from the
        // billing LiveData after recreation.
        savedInstanceState.putString("css.g_PD_sp", selectedPlanId);
        super.onSaveInstanceState(savedInstanceState);
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        billing = ((SoodexApp) getActivity().getApplication()).getBillingManager();
        if (savedInstanceState!=null) {
            // Restored before observeProducts so the first emission keeps the saved choice instead
            // of defaulting to the cheapest plan.
            selectedPlanId = savedInstanceState.getString("css.g_PD_sp");
        }

        try {
            // If decryption fails the dialog is dismissed, but dismiss does not return from this
            // method, so the following steps still run with null ids.
            subsSku = SoodexCrypt.decrypt(SoodexApp.getAppHash(), getString(R.string.PU_sku_subs0));
            consumableSku = SoodexCrypt.decrypt(SoodexApp.getAppHash(), getString(R.string.PU_sku_cons0));
        } catch (Exception ex) {
            SoodexApp.logException(ex);
            dismiss();
        }

        // Starts unlocked, with all overlays hidden, until the billing state observer reports
        // something else.
        setLockState(LockCode.UNLOCKED);
        if (!observeProducts()) {
            dismiss();
        }
        // Listeners and the KonfettiMgr are created after the observers are registered but before
        // the view lifecycle starts, so no emission arrives before them.
        setupListeners();
        updateAccountState();
        startFeatureAnimations();
    }

    //########################## SUPPORT CLASSES AND ENUMS ##############################################
    private class OfferPlanData {
        /**
         * Immutable record for one pricing phase of a subscription offer. The offer token it keeps
         * is what launchPurchaseFlow needs to buy that plan.
         */
        private final String planId;
        private final long priceMicros;
        private final String formattedPrice;
        private final String offerToken;

        public OfferPlanData(String planId, long priceMicros, String formattedPrice, String offerToken) {
            this.planId = planId;
            this.priceMicros = priceMicros;
            this.formattedPrice = formattedPrice;
            this.offerToken = offerToken;
        }


        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public String getPlanId() {
            return planId;
        }

        public long getPriceMicros() {
            return priceMicros;
        }
    }

    /**
     * Makes the tapped card's tag the new selectedPlanId, and refreshPlanSelection restyles every
     * card. Unlike the action buttons, this is not gated on lockState.
     */
    private View.OnClickListener planClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            SoodexApp.getSoundMgr().playButtonClickSound();
            selectedPlanId = view.getTag().toString();
            refreshPlanSelection();
        }
    };

    /**
     * Overlay states drawn by applyLockState. Nothing in this class requests LOADING,
     * ERROR_INTERNET or ERROR_ACCOUNT; they can come only through the public setLockState or
     * applyLockState.
     */
    public enum LockCode {
        UNLOCKED,
        LOADING,
        WAITING_PAYMENT,
        PURCHASING,
        PURCHASE_OK,
        PURCHASE_PENDING,
        ERROR_UNAVAILABLE,
        ERROR_INTERNET,
        ERROR_ACCOUNT,
        ERROR
    }

    /**
     * Current overlay state. It starts UNLOCKED and is read by the subscribe, refill and terms
     * click handlers.
     */
    private LockCode lockState = LockCode.UNLOCKED;
    /**
     * Shorthand for applyLockState with no message, used for states whose texts come from
     * resources.
     */
    public void setLockState(LockCode lockState) {
        applyLockState(lockState, null);
    }

    /**
     * The listener body is empty; attaching it is what makes the layer consume taps.
     */
    private static void onUnavailableClick(View view) {
    }

    private static void onLockClick(View view) {
    }

    private static void onErrorClick(View view) {
    }
}
