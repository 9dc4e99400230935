// Stand-in for the Fineboost remote-config listener: fetch done, then activation done.
package com.fineboost.sdk.cconfig.listener;

public interface ConfigStatusChangedListener {
    void onFetchComplete();

    void onActiveComplete();
}
