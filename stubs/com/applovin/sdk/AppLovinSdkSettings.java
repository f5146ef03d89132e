// Stand-in for AppLovin's AppLovinSdkSettings (an ad service, not used for real here): the stand-in
// ads play no sound, so the mute setting is taken and not used.
package com.applovin.sdk;

public class AppLovinSdkSettings {

    public void setMuted(boolean muted) {
    }
}
