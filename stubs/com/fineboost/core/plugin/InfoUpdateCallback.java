// Stand-in for the Fineboost SDK's callback when its consent information is ready.
package com.fineboost.core.plugin;

public interface InfoUpdateCallback {
    void onCall();
}
