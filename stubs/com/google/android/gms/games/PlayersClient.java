// Stand-in for Play Games Services v1's PlayersClient (play-services-games, not served): the current
// player is always the one local player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private static final Player localPlayer = new Player() {
        @Override
        public String getPlayerId() {
            return "local_player";
        }

        @Override
        public String getDisplayName() {
            return "Player";
        }
    };

    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(localPlayer);
    }
}
