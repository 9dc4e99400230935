// Stand-in for Google Play's in-app review (a device program). Whether Play grants a review flow
// is plain public state (available, on by default); the review card is logged under "Review".
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
    public static boolean available = true;

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(available, available ? new ReviewInfo() : null);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("Review", "in-app review shown for " + activity.getPackageName());
        return new Task<>(true, null);
    }
}
