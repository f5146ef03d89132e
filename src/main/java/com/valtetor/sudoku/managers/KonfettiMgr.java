/*
 * Builds konfetti parties and starts them on the view given at construction: one long round burst,
 * a timed series of small bursts spread across an area, or a parade from fixed cannon positions.
 * Any exception from the library is logged rather than thrown.
 */
package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.Angle;
import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Spread;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.xml.KonfettiView;

/**
 * Confetti over a KonfettiView. Positions are relative to the view (0..1).
 */
public class KonfettiMgr {

    /**
     * Where the parade cannons stand, as relative x positions.
     */
    public enum ParadeCannons {
        LEFT_CENTER_RIGHT(0f, 0.5f, 1f);

        /**
         * Relative x positions, one cannon each, read by startParade.
         */
        private final float[] positions;

        ParadeCannons(float... positions) {
            this.positions = positions;
        }
    }

    private final KonfettiView konfettiView;

    public KonfettiMgr(KonfettiView konfettiView) {
        this.konfettiView = konfettiView;
    }

    /**
     * Throws amount pieces all around from the upper middle of the view over durationMs.
     */
    public void burst(int durationMs, int amount) {
        try {
            // One emitter running for durationMs and capped at amount pieces, thrown in every
            // direction at speeds from 0 to 30.
            konfettiView.start(new PartyFactory(new Emitter(durationMs, TimeUnit.MILLISECONDS).max(amount))
                    .spread(Spread.ROUND)
                    .setSpeedBetween(0f, 30f)
                    .position(0.5, 0.3)
                    .build());
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Fires bursts small explosions, 300 ms apart, in the area xMin..xMax, yMin..yMax split into
     * columns strips side by side: burst i goes off at a random point of strip i % columns.
     */
    public void burst(int bursts, int columns, float xMin, float xMax, float yMin, float yMax) {
        try {
            // At least one strip, so i % strips never divides by zero when columns is 0 or
            // negative.
            int strips = Math.max(1, columns);
            float width = (xMax - xMin) / strips;
            List<Party> parties = new ArrayList<>();
            for (int i = 0; i < bursts; i++) {
                // Example: bursts 5, columns 2, xMin 0 and xMax 1 give a width of 0.5 and strips
                // starting at x 0, 0.5, 0, 0.5, 0, fired at 0, 300, 600, 900 and 1200 ms.
                float x = xMin + (i % strips) * width;
                // Each small burst lasts 100 ms, is capped at 60 pieces and starts anywhere in its
                // strip's rectangle.
                parties.add(new PartyFactory(new Emitter(100, TimeUnit.MILLISECONDS).max(60))
                        .spread(Spread.ROUND)
                        .setSpeedBetween(0f, 30f)
                        .position(x, yMin, x + width, yMax)
                        .delay(i * 300)
                        .build());
            }
            konfettiView.start(parties);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Each cannon shoots perSecond pieces a second upwards for durationMs, from the relative
     * height y: side cannons towards the middle, the centre one straight up.
     */
    public void startParade(int durationMs, int perSecond, ParadeCannons cannons, float y) {
        try {
            List<Party> parties = new ArrayList<>();
            for (float x : cannons.positions) {
                // Starts from the library's straight-up angle; cannons left of the middle turn 45
                // degrees one way and those right of it 45 the other, while one at exactly 0.5
                // stays straight up.
                int angle = Angle.TOP;
                if (x < 0.5f) angle += 45;
                else if (x > 0.5f) angle -= 45;
                parties.add(new PartyFactory(new Emitter(durationMs, TimeUnit.MILLISECONDS).perSecond(perSecond))
                        .angle(angle)
                        .spread(45)
                        .setSpeedBetween(10f, 30f)
                        .position(x, y)
                        .build());
            }
            konfettiView.start(parties);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }
}
