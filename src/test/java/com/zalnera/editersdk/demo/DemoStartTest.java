/*
 * Starts the demo as the launcher would and checks that the videos button leads on to the video
 * list. Along the way it checks that the test application is the one in use and that the image
 * loader's disk cache is an LruDiskCache.
 */
package com.zalnera.editersdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.editersdk.demo.main.MainActivity;
import com.zalnera.editersdk.demo.main.VideoListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoStartTest {
    @Test
    public void appStartsAtLauncherAndOpensVideoList() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TestApplication);
        // The image disk cache keeps to its size limit.
        assertTrue(ImageLoader.getInstance().getDiskCache() instanceof LruDiskCache);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zalnera.editersdk.demo");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist and take
        // clicks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        activity.findViewById(R.id.button_videos).performClick();
        // Robolectric records the started Intent instead of launching it, so only its target class
        // is checked.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), next.getComponent().getClassName());
    }
}
