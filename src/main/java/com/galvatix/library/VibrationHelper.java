/*
 * Offers Unity three preset haptic strengths, each a duration and amplitude passed to one private
 * helper. The helper uses the current Unity activity's vibrator service and returns silently when
 * the activity or a vibrator is missing.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class VibrationHelper {
    private static VibrationHelper instance;

    public static VibrationHelper Instance() {
        if (instance == null) {
            synchronized (VibrationHelper.class) {
                if (instance == null) {
                    instance = new VibrationHelper();
                }
            }
        }
        return instance;
    }

    public void VibrateLight() {
        vibrate(20, 50);
    }

    public void VibrateMedium() {
        vibrate(35, 120);
    }

    public void VibrateHeavy() {
        vibrate(50, 200);
    }

    /**
     * On API 26 and later the amplitude is applied through a one-shot effect; older devices get
     * only the duration, so the three presets differ there by length alone.
     */
    private void vibrate(long durationMs, int amplitude) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, amplitude));
        } else {
            vibrator.vibrate(durationMs);
        }
    }
}
