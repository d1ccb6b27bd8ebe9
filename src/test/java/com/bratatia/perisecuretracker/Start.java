package com.bratatia.perisecuretracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, in Robolectric, and prints what its first screen shows. Only
 * its own command runs it (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        for (String text : Host.screen(Host.launch())) {
            System.out.println(text);
        }
    }
}
