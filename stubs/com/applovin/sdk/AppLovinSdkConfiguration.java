// Stand-in for AppLovin's configuration after initialization: the consent state it started with.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final Boolean consent;

    AppLovinSdkConfiguration(Boolean consent) {
        this.consent = consent;
    }

    public String getConsentDialogState() {
        return consent == null ? "UNKNOWN" : (consent ? "CONSENTED" : "DECLINED");
    }
}
