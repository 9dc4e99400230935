/*
 * Robolectric tests checking that VibrationHelper's light, medium and heavy strengths run the
 * system vibrator for 20, 35 and 50 ms, and that it stays still when the device reports no
 * vibrator or UnityPlayer.currentActivity is null.
 */
package com.galvatix.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

public class VibrationHelperTest extends BridgeTest {
    /**
     * Shadow of the application's vibrator service, whose getMilliseconds gives the duration of
     * the latest request.
     */
    private final ShadowVibrator vibrator =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));

    @Test
    public void vibratesLightMediumAndHeavy() {
        VibrationHelper.Instance().VibrateLight();
        assertEquals(20, vibrator.getMilliseconds());
        VibrationHelper.Instance().VibrateMedium();
        assertEquals(35, vibrator.getMilliseconds());
        VibrationHelper.Instance().VibrateHeavy();
        assertEquals(50, vibrator.getMilliseconds());
    }

    @Test
    public void staysStillWithoutActivityOrVibrator() {
        vibrator.setHasVibrator(false);
        VibrationHelper.Instance().VibrateHeavy();
        vibrator.setHasVibrator(true);
        UnityPlayer.currentActivity = null;
        VibrationHelper.Instance().VibrateHeavy();
        assertFalse(vibrator.isVibrating());
    }
}
