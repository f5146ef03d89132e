/*
 * Checks what FirebaseMgr yields when remote configuration is applied from null. Both flags from
 * applyRemoteConfig are false, remote config is inactive, the ad settings are null, URLs come back
 * unchanged, and the numeric settings keep fixed defaults, including a last level of 560 that
 * PageMgr also reports.
 */
package com.valtetor.sudoku.managers;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirebaseMgrTest {

    @Test
    public void settingsKeepTheirDefaultsWithoutRemoteConfig() {
        boolean[] result = FirebaseMgr.applyRemoteConfig(null);
        assertFalse(result[0]);
        assertFalse(result[1]);
        assertFalse(FirebaseMgr.isRemoteConfigActive());
        assertNull(FirebaseMgr.getOwnAdFlag());
        assertNull(FirebaseMgr.getAdIdsConfig());
        // With no remote config, resolveUrl returns its argument as it was given, format
        // placeholder included.
        assertEquals("https://maps/%s.png", FirebaseMgr.resolveUrl("https://maps/%s.png"));
        assertEquals(20, FirebaseMgr.getMaxAdLoadAttempts());
        assertEquals(3600, FirebaseMgr.getRewardedTtl());
        assertEquals(0.5f, FirebaseMgr.getMinRewardRatio(), 0f);
        assertEquals(560, FirebaseMgr.getLastLevel());
        assertEquals(560, PageMgr.getTotalLevels());
    }
}
