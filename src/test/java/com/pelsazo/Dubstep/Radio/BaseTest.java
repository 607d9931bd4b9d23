/*
 * Checks with Robolectric that the launcher lists every screen and opens the one tapped, that a
 * station-style screen shows its title and menu and navigates up to its parent, and that Glide
 * finds its module through the manifest. Screen copies how station screens are built by overriding
 * the content-view hook, the parent-name array and the reachability check, and Orphan changes only
 * the parent array so that up navigation has no activity of the app to go to. Every test builds
 * its activity with setup(), so create, start and resume have all run before anything is
 * inspected.
 */
package com.pelsazo.Dubstep.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {

    /** A screen as the station screens are built: content hook, title, parent from the array. */
    public static class Screen extends AndromoActivity {
        /**
         * Static, so every Screen and Orphan instance shares one ActivityHelper; the reachability
         * check delegates to it with the screen itself and the "material" argument.
         */
        private static final ActivityHelper helper = new ActivityHelper();

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
            // screenHasTitleAndGoesUpToItsParent expects this string to read "Station 76006" once
            // setup() has run.
            setToolbarTitle(R.string.Radio76006_activity_title);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // screenHasTitleAndGoesUpToItsParent expects up navigation to start Activity000, so
            // this array has to resolve to that class.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return helper.isParentReachable(this, "material");
        }

        @Override
        public boolean onCreateOptionsMenu(android.view.Menu menu) {
            getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
            // The station menu is inflated before the superclass handles the menu, so the refresh
            // item that the title test expects to be visible is already present.
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }
    }

    @Test
    public void launcherListsScreensAndOpensTheTappedOne() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screens);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_screens);
        // One adapter row per entry of the screens array, so adding a screen without a matching
        // entry breaks this count.
        assertEquals(classes.length, list.getAdapter().getCount());
        // Position 8 must hold the label of station 76006, because the click below uses the same
        // position to open Radio76006.
        assertEquals("Station 76006", list.getAdapter().getItem(8));

        // A null view is passed, so this only works if the launcher's click handling relies on the
        // position and id alone.
        list.performItemClick(null, 8, 8);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.pelsazo.Dubstep.Radio.Radio76006", started.getComponent().getClassName());
    }

    @Test
    public void screenHasTitleAndGoesUpToItsParent() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals("Station 76006", screen.getTitle().toString());
        assertTrue(screen.isParentReachable());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());

        // Pressing home should start the parent activity and finish this one; both are checked
        // below.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** A screen whose parent is not an activity of this app. */
    public static class Orphan extends Screen {
        @Override
        public String[] getParentClassNamesArray() {
            // A class name that no activity of this app has, which isParentReachable is expected
            // to reject.
            return new String[] {"com.pelsazo.Dubstep.Radio.Missing"};
        }
    }

    @Test
    public void parentOutsideTheAppIsNotReachable() {
        Orphan screen = Robolectric.buildActivity(Orphan.class).setup().get();
        assertFalse(screen.isParentReachable());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // With no reachable parent, pressing home must start nothing.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void glideFindsTheConfigurationThroughTheManifest() {
        // Glide's ManifestParser builds every GlideModule declared in the manifest meta-data;
        // exactly one module, GlideConfiguration, is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
