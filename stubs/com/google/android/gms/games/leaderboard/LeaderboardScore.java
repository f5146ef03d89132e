// Stand-in for Play Games Services v1's LeaderboardScore (play-services-games, not served).
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRawScore();
}
