// Stand-in for AppLovin MAX's MaxReward (an ad service, not used for real here): the code reads nothing from it.
package com.applovin.mediation;

public interface MaxReward {
}
