// Stand-in for Play Games Services v1's LeaderboardsClient (play-services-games, not served): keeps
// the local player's best submitted score per leaderboard in memory; the leaderboards intent opens
// nothing.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeaderboardsClient {
    private static final Map<String, Long> bestScores = new ConcurrentHashMap<>();

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        bestScores.merge(leaderboardId, score, Math::max);
    }

    /**
     * Gives null data when nothing was submitted to the leaderboard, as the real API does for a
     * player without a score. Time span and collection are not told apart here.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        final Long best = bestScores.get(leaderboardId);
        LeaderboardScore score = null;
        if (best != null) score = new LeaderboardScore() {
            @Override
            public long getRawScore() {
                return best;
            }
        };
        return Tasks.forResult(new AnnotatedData<>(score));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent());
    }
}
