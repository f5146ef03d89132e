// Stand-in for AppLovin MAX's MaxError (an ad service, not used for real here): an error code and message.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
