// Stand-in for AppLovin's AppLovinSdkConfiguration (an ad service, not used for real here): the code reads
// nothing from it.
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
