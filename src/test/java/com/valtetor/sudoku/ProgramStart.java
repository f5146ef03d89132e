/*
 * Starts the app to its main menu through AppRunner and saves the rendered screen as a PNG. The
 * qualifiers fix the screen at 360x640 dp at xhdpi, so the bitmap is 720x1280 px.
 */
package com.valtetor.sudoku;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valtetor.sudoku.gui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start here (README): runs SoodexApp and MainActivity under Robolectric with the
 * game-server stand-in, lets the splash finish and writes the screen to target/screen.png.
 * Not a test; run it with: mvn -B test -Dtest=ProgramStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramStart {

    /**
     * It runs under JUnit only as the way to start Robolectric; it passes once the menu appears
     * and the file is written.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels rather than Robolectric's shadow
        // canvas.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; under Maven that is the project root,
        // where target exists.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main menu shown; screen written to target/screen.png");
    }
}
