package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;

import androidx.fragment.app.FragmentActivity;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConsentDialogTest {

    @Test
    public void refusingPersonalisedAdsStoresTheOptOutThatMainActivityReads() {
        SoodexApp.initSpMgr(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConsentDialog dialog = new ConsentDialog();
        dialog.show(activity.getSupportFragmentManager(), "css.g_CD");

        long before = System.currentTimeMillis();
        dialog.getView().findViewById(R.id.dialogConsent_btnNonPersonalized).performClick();
        ShadowLooper.idleMainLooper();

        // MainActivity.requestConsent stops asking once sp_cg014 is set; applyConsentSettings
        // sends an opt-out for sp_cg015 == 2, and InfoDialog shows "non-personalised" for it.
        assertTrue(SoodexApp.getSpMgr().getLong("sp_cg014", 0) >= before);
        assertEquals(2, SoodexApp.getSpMgr().getInt("sp_cg015", 3));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("css.g_CD"));
    }
}
