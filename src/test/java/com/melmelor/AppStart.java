/*
 * Starts the app through Host.start under Robolectric, with native graphics and an 800 by 400 dp
 * landscape screen, then draws the window into a PNG file and prints its path.
 */
package com.melmelor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start: runs MyApp and MainActivity under Robolectric and saves the first screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start().get();
        File shot = new File("target/start.png");
        // Drawing the decor view captures the whole window's view tree, not just one content view.
        Host.screenshot(activity.getWindow().getDecorView(), shot);
        System.out.println("Started; first screen saved to " + shot.getAbsolutePath());
    }
}
