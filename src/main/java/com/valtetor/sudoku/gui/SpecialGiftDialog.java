/*
 * Reward dialog. On view creation it attaches the claim handler and starts a rays image rotating
 * endlessly. A claim runs at most once per dialog instance: it re-evaluates achievements, removes
 * the "sp_ref001" preference, reports the gift's on-screen centre through the callbacks set by
 * setCallbacks, then dismisses, and dismissing stops the rays.
 */
package com.valtetor.sudoku.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AchievementMgr;

public class SpecialGiftDialog extends SDX_DialogFragment {

    private View rootView;

    int[] giftLocation = new int[2]; // Screen centre of the gift, passed to the callbacks
    boolean claimed = false; // Prevents claiming twice

    /**
     * Optional, and set through setCallbacks. If it is still null at claim time, the claim goes
     * ahead without reporting the position.
     */
    SpecialGiftDialog_Callbacks callbacks;

    private void setRaysAnimation(boolean enable) {
        try {
            if (enable) {
                // Rotates half a turn every 6000 ms around the image's own centre, at linear speed
                // with endless repeat, which is 30 degrees per second.
                RotateAnimation rayRotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rayRotate.setDuration(6000);
                rayRotate.setInterpolator(new LinearInterpolator());
                rayRotate.setRepeatCount(RotateAnimation.INFINITE);
                ((ImageView) rootView.findViewById(R.id.dialogSpecialGift_ivGiftRays)).startAnimation(rayRotate);
            } else {
                // If no animation is attached, getAnimation returns null and the resulting
                // exception is ignored, so disabling twice has no effect.
                rootView.findViewById(R.id.dialogSpecialGift_ivGiftRays).getAnimation().cancel();
                rootView.findViewById(R.id.dialogSpecialGift_ivGiftRays).setAnimation(null);
            }
        } catch (Exception ignored) { }
    }

    private void setupListeners() {
        // Consume taps on the background
        getView().findViewById(R.id.sdxDialog_rootView).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) { }
            }
        );

        // Click Claim button
        getView().findViewById(R.id.dialogSpecialGift_btnClaim).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before any work, so taps that arrive before dismiss
                    // completes do nothing.
                    if (!claimed) {
                        SoodexApp.logDebug("SpecialGiftDialog", "claiming");
                        claimed = true;

                        SoodexApp.getSoundMgr().playButtonClickSound();
                        new AchievementMgr(getActivity()).evaluateAll();

                        SoodexApp.getSpMgr().removeKey("sp_ref001");

                        try {
                            ImageView gift = (ImageView) getView().findViewById(R.id.dialogSpecialGift_ivGift);
                            // getLocationOnScreen gives the top-left corner, and adding half the
                            // size gives the centre. For example, left 100 and width 80 give x =
                            // 140. If this fails, the array keeps its earlier values, initially 0
                            // and 0.
                            gift.getLocationOnScreen(giftLocation);
                            giftLocation[0] += gift.getWidth() / 2;
                            giftLocation[1] += gift.getHeight() / 2;
                        } catch (Exception ignored) { }

                        // Report the gift position
                        if (callbacks != null) callbacks.onGiftClaimed(giftLocation);

                        dismiss();
                    }
                }
            }
        );
    }

    public interface SpecialGiftDialog_Callbacks { // Receives the gift's screen position when claimed
        public void onGiftClaimed(int[] giftLocation);
    }

    @Override
    public void dismiss() {
        // The rays are stopped after the base dismiss, on every dismissal that goes through this
        // method.
        super.dismiss();
        setRaysAnimation(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SoodexApp.logDebug("SpecialGiftDialog", "onCreateView");

        return rootView = inflater.inflate(R.layout.dialog_special_gift, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupListeners();
        setRaysAnimation(true);
    }

    public void setCallbacks(SpecialGiftDialog_Callbacks callbacks) {
        this.callbacks = callbacks;
    }

}
