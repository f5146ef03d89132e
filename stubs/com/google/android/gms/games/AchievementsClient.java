// Stand-in for Play Games Services v1's AchievementsClient (play-services-games, not served): keeps
// the achievements unlocked for the local player in memory and loads them back as unlocked; the
// achievements intent opens nothing.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient {
    private static final Set<String> unlockedIds = ConcurrentHashMap.newKeySet();

    AchievementsClient() {
    }

    public void unlock(String id) {
        unlockedIds.add(id);
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        // Only unlocked ids are listed, whereas the real load also returns the locked
        // achievements.
        List<Achievement> achievements = new ArrayList<>();
        for (final String id : unlockedIds) {
            achievements.add(new Achievement() {
                @Override
                public String getAchievementId() {
                    return id;
                }

                @Override
                public int getState() {
                    return STATE_UNLOCKED;
                }
            });
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent());
    }
}
