// Stand-in for Adjust's event: holds the event token that Adjust.trackEvent sends.
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
