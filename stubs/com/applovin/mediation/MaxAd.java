// Stand-in for AppLovin MAX's loaded ad (the ad service is not rebuilt).
package com.applovin.mediation;

public interface MaxAd {
    MaxAdFormat getFormat();

    String getAdUnitId();

    String getNetworkName();

    double getRevenue();

    String getPlacement();
}
