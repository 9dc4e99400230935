package com.galvatix.library;

import static org.junit.Assert.*;

import com.unity3d.player.UnityPlayerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GalvaTixApplication);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertEquals("1.0.0", Helper.Instance().getVersionName());
        assertEquals("Car Tycoon", Helper.Instance().getAppName());
    }
}
