/*
 * Reruns every test of ScreensGroup5Test on five more screens by overriding screens(); the
 * inherited dialog() helper picks resource ids for Radio85788.
 */
package com.pelsazo.Dubstep.Radio;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Station screens (Radio76017, 76023, 85787, 85788, 163463), whose activity was
 * written from a sibling: the tests of ScreensGroup5Test, run through these screens and their
 * given track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup6Test extends ScreensGroup5Test {

    @Override
    protected Class<?>[] screens() {
        return new Class<?>[] {Radio76017.class, Radio76023.class, Radio85787.class, Radio85788.class, Radio163463.class};
    }
}
