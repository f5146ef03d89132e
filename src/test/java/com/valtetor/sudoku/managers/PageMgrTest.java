/*
 * Checks PageMgr's page arithmetic and the map coordinates it gives for level buttons and arrows.
 */
package com.valtetor.sudoku.managers;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageMgrTest {

    @Test
    public void levelsFallOnPagesOf35() {
        // Pages hold 35 levels, rounded up: 35 levels fill one page, 36 need two, 0 need none, and
        // 560 levels make 16 pages.
        assertEquals(560, PageMgr.getTotalLevels());
        assertEquals(16, PageMgr.getPageCount());
        assertEquals(1, PageMgr.getPagesForCount(35));
        assertEquals(2, PageMgr.getPagesForCount(36));
        assertEquals(0, PageMgr.getPagesForCount(0));
    }

    @Test
    public void buttonsAndArrowsStayOnTheMap() {
        float[] coords = PageMgr.getCoords(2, false);
        // Two floats per point, x then y: 35 buttons give 70 values, plus 4 more, 74 in all. Every
        // x must lie strictly between 0 and 400, and every y strictly between 0 and 1200.
        assertEquals(35 * 2 + 4, coords.length);
        for (int i = 0; i < coords.length; i += 2) {
            assertTrue(coords[i] > 0 && coords[i] < 400);
            assertTrue(coords[i + 1] > 0 && coords[i + 1] < 1200);
        }
        // a failed download shows the bundled map of page 1
        assertArrayEquals(PageMgr.getCoords(1, false), PageMgr.getCoords(2, true), 0f);
        assertEquals(62, PageMgr.getMapCoordinates(3, false).length);
    }
}
