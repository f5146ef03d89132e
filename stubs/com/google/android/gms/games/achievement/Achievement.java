// Stand-in for Play Games Services v1's Achievement (play-services-games, not served).
package com.google.android.gms.games.achievement;

public interface Achievement {
    int STATE_UNLOCKED = 0;

    String getAchievementId();

    int getState();
}
