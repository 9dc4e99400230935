// Stand-in for the Fineboost analytics region callback.
package com.fineboost.sdk.dataacqu.listener;

public interface RegionCallback {
    void onRegSuccess(String region);

    void onRegFailed(String message);
}
