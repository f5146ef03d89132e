// Stand-in for Play Games Services v1's Player (play-services-games, not served).
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();
}
