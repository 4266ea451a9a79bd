/* Stand-in for Play Games' achievements: each one's state per account, as unlock and reveal set it. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
    private static final Map<GoogleSignInAccount, Map<String, Integer>> SERVER = new HashMap<>();
    private final Map<String, Integer> states;

    AchievementsClient(GoogleSignInAccount account) {
        states = SERVER.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }

    public void unlock(String id) {
        states.put(id, Achievement.STATE_UNLOCKED);
    }

    public void reveal(String id) {
        states.putIfAbsent(id, Achievement.STATE_REVEALED); // an unlocked one stays unlocked
    }

    /**
     * Lists only achievements that unlock or reveal touched for this account; the real load
     * returns every achievement defined for the game, hidden ones too.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : states.entrySet())
            list.add(new Achievement(e.getKey(), e.getValue()));
        return TaskCompletionSource.later(new AnnotatedData<>(new AchievementBuffer(list)), null);
    }

    public Task<Intent> getAchievementsIntent() {
        return TaskCompletionSource.later(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"), null);
    }
}
