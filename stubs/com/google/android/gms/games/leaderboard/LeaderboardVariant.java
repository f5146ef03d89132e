// Stand-in for Play Games Services v1's LeaderboardVariant (play-services-games, not served): the
// constants the code passes when loading a score (values as in the real API).
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int TIME_SPAN_ALL_TIME = 2;
    int COLLECTION_PUBLIC = 0;
}
