package com.tortanor;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-in backend, lets Robolectric create the
 * application from the manifest, launches the launcher activity, runs the app until it settles
 * and saves a PNG of each screen it reached under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppHost.screenshots = new ArrayList<>();
        AppHost host = AppHost.launch(3000);
        for (int i = 0; i < AppHost.screenshots.size(); i++) {
            System.out.println("screen " + (i + 1) + ": " + AppHost.screenshots.get(i));
        }
    }
}
