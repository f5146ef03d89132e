/*
 * Shows a full-screen promotion for another game, chosen by the gameID extra, as an in-house
 * interstitial ad. loadGame fills in the title, reviews, description and two images from a
 * GamesSoodex built for that id. Tapping the image or the install button opens the game's store
 * page and closes the activity. A countdown restarted in every onResume keeps the close button
 * inactive for a few seconds, and the back key is ignored, so the player leaves through the close
 * button after the countdown or through install.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.valtetor.futoshiki.R;
import com.valtetor.library.GamesSoodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.utils.GlideApp;

public class SDX_InterstitialActivity extends FragmentActivity {
    // region vars

    private int gameId;

    /**
     * Seconds left before the close button works; reset to 6 in onResume.
     */
    private int closeCountdown = 0;
    private Handler handler;

    private GamesSoodex game;

    // endregion vars

    // region methods

    Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {
            // Each tick subtracts one and clamps at zero. Starting from 6, the first tick runs at
            // once and shows 5, then one tick per second shows 4 down to 1. The tick that reaches
            // 0 shows "X", about five seconds after resume.
            closeCountdown--;
            if (closeCountdown < 0) closeCountdown = 0;

            TextView_Soodex tvBtnClose = findViewById(R.id.ads_tvBtnCloseText);
            if (tvBtnClose != null && tvBtnClose.getVisibility() == View.VISIBLE) {
                tvBtnClose.setText(String.valueOf(closeCountdown));

                if (closeCountdown > 0) {
                    // Clears any listener on the countdown text while the timer runs; the close
                    // action is attached to ads_btnClose only once the count reaches zero.
                    tvBtnClose.setOnClickListener(null);

                    if(handler == null) handler = new Handler();
                    handler.postDelayed(countdownRunnable, 1000);
                }
                else {
                    try {
                        // The pause is over. Show the close button.
                        tvBtnClose.setText("X");
                        findViewById(R.id.ads_btnClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                findViewById(R.id.ads_rootView).setVisibility(View.GONE);
                                finish();
                            }
                        });
                    }
                    catch (Exception e) {
                        SoodexApp.logException(e);
                        finish();
                    }
                }
            } else {
                // Stops the timer when the countdown text is missing or hidden.
                handler.removeCallbacks(this);
            }
        }
    };

    private void loadGame() {
        try {
            // The app id is read as a string and must parse as an integer. A failure is logged and
            // the activity finishes.
            game = new GamesSoodex(this, gameId, Integer.parseInt(SoodexApp.getAppId()));
        }
        catch (Exception e) {
            SoodexApp.logException(e);
            finish();
        }

        try {
            TextView_Soodex tvGameName = findViewById(R.id.ads_tvGameName);
            tvGameName.setText(game.getTitle());

            TextView_Soodex tvGameReviews = findViewById(R.id.ads_tvGameReviews);
            tvGameReviews.setText(game.getReviews());

            TextView_Soodex tvGameDescription = findViewById(R.id.ads_tvGameShortDescription);
            tvGameDescription.setText(game.getDescription());

            // Both images use the same URL template with the game's formatted id: a
            // language-specific banner named after the saved language plus "_ads.png", and the
            // shared launcher icon.
            String url = String.format(getString(R.string.URL_RESOURCES_IMAGES), game.getFormattedId(),
                    LanguageMgr.getSavedLanguage(this) + "_ads.png");
            GlideApp.with(this)
                    .load(url).into((ImageView) findViewById(R.id.ads_ivGameImage));

            url = String.format(getString(R.string.URL_RESOURCES_IMAGES), game.getFormattedId(),
                    "ic_launcher.png");
            GlideApp.with(this)
                    .load(url)
                    .into((ImageView) findViewById(R.id.banner_ivGameIcon));

            findViewById(R.id.ads_ivGameImage).setOnClickListener(installClickListener);
            findViewById(R.id.ads_tvBtnInstall).setOnClickListener(installClickListener);
        }
        catch (Exception e) {
            SoodexApp.logException(e);
            finish();
        }
    }

    // endregion methods

    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playButtonClickSound();

            // Both start empty so the fallback below can tell whether the store URI was ever
            // built.
            String userLanguage = "";
            String marketURI = "";

            try {
                try {
                    userLanguage = LanguageMgr.getSavedLanguage(SDX_InterstitialActivity.this);
                }
                catch (Exception e) {
                    SoodexApp.logException(e);
                    // Keeps the campaign tag well formed when the saved language cannot be read.
                    userLanguage = "na";
                }

                marketURI = getString(R.string.MG_googlePlay_URI,
                        game.getGamePackage(),
                        "sdx_" + getString(R.string.MG_source),
                        AdsMgr.getOwnAdLabel(),
                        getString(R.string.MG_source) + "_" + userLanguage);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(marketURI));
                // Restricting the intent to the Play Store package sends it to the store app. If
                // that app is absent, startActivity throws and the catch below retries.
                intent.setPackage("com.android.vending");

                startActivity(intent);
            }
            catch (Exception e) {
                // The second attempt lets any app handle the store URI, or opens a general store
                // web page if building the URI failed. A failure here is reported with the URI
                // attached.
                try {
                    if (marketURI != null && marketURI.length() > 0)
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketURI)));
                    else
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                }
                catch (Exception e1) {
                    SoodexApp.reportException(e1, marketURI);
                }
            }

            // The event is logged and the activity closes whether or not a store page opened.
            FirebaseMgr.logEvent("own_adsI_g" + game.getFormattedId() + "_store" , null);

            finish();
        }
    };

    // region cycler

    @Override
    public void onBackPressed() {
        // We will not call super.onBackPressed here.
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoodexApp.logCrashMessage(getClass().getSimpleName());

		LanguageMgr.applyLocale(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_ads);

		// Restores gameID after recreation; 0 is used when neither the intent nor the saved state
		// holds it.
		if (savedInstanceState == null) {
			// Just started
			gameId = getIntent().getIntExtra("gameID", 0);
		} else {
			// Restored
			gameId = savedInstanceState.getInt("gameID", 0);
		}

        loadGame();

        FirebaseMgr.logEvent("ad_backup_int" , null);
	}

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the countdown while the activity is not in the foreground.
        if(handler != null) {
            handler.removeCallbacks(countdownRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The countdown is not saved, so every resume, including after recreation, starts the full
        // wait again.
        closeCountdown = 6;
        if(handler == null) handler = new Handler();
        handler.post(countdownRunnable);
    }

    @Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("gameID", gameId);

		super.onSaveInstanceState(savedInstanceState);
	}

	// endregion cycler
}
