// Stands in for the AppLovin MAX SDK's MaxAd: the ad a listener callback is about.
package com.applovin.mediation;

public class MaxAd {
}
