/*
 * Plays short sound effects, each on its own new MediaPlayer, and one looping background track
 * that all instances share through static fields. The mute, music and effects flags are read
 * lazily from the SPMgr keys "sp17a", "spm002" and "spm001" into static Boolean caches. After the
 * first read, every SoundMgr sees the same value, and each toggle updates both the cache and the
 * stored preference. Toggling music calls playMusic or stopMusic, and getMusicResource maps track
 * ids 1–4 to raw resources.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;

import java.util.Random;

public class SoundMgr {

    /**
     * Null means not yet loaded from preferences. Once set, the values are shared by all instances
     * for the life of the process.
     */
    private static Boolean muteEnabled, musicEnabled, soundEffectsEnabled;

    /**
     * Used to create players. The static players may outlive the instance that created them.
     */
    private Context context;

    private static MediaPlayer currentPlayer;
    /**
     * Zero means no track is playing. It is set when a track starts and reset when music stops.
     */
    private static int currentMusicId = 0;

    public SoundMgr(Context context) {
        this.context = context;
    }

    /**
     * Checks only the effects flag, not the mute flag. Each call builds its own player, and its
     * completion or error listener releases it, so overlapping effects play independently.
     * MediaPlayer.create returns null on failure, and the resulting exception is caught and
     * logged.
     */
    private void playSound(int id) {
        if (isSoundEffectsEnabled()) {
            try {
                final MediaPlayer soundPlayer = MediaPlayer.create(context, id);
                soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (soundPlayer != null) {
                            soundPlayer.reset();
                            soundPlayer.release();
                        }
                    }
                });
                soundPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        if (soundPlayer != null) {
                            soundPlayer.reset();
                            soundPlayer.release();
                        }
                        return true;
                    }
                });
                soundPlayer.start();

            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
    }

    /**
     * Loads the stored value before flipping it, so the first toggle inverts the saved setting
     * rather than a null cache.
     */
    public void toggleMute() {
        if (muteEnabled == null) {
            muteEnabled = SoodexApp.getSpMgr().getBoolean("sp17a", false);
        }
        muteEnabled = !muteEnabled;
        SoodexApp.getSpMgr().putBoolean("sp17a", muteEnabled);
    }

    /**
     * Enabling starts the given track id right away, and disabling stops and releases the shared
     * player.
     */
    public void toggleMusic(int musicCode) {
        if (musicEnabled == null) {
            musicEnabled = SoodexApp.getSpMgr().getBoolean("spm002", true);
        }
        musicEnabled = !musicEnabled;
        SoodexApp.getSpMgr().putBoolean("spm002", musicEnabled);
        if (musicEnabled) {
            playMusic(musicCode);
        } else {
            stopMusic();
        }
    }

    public void toggleSoundEffects()  {
        if (soundEffectsEnabled == null) {
            soundEffectsEnabled = SoodexApp.getSpMgr().getBoolean("spm001", true);
        }
        soundEffectsEnabled = !soundEffectsEnabled;
        SoodexApp.getSpMgr().putBoolean("spm001", soundEffectsEnabled);
    }

    /**
     * When SPMgr is unavailable it returns false without caching, so a later call reads the
     * preference again.
     */
    public boolean isMuted() {
        if (muteEnabled == null) {
            if (SoodexApp.getSpMgr() != null) {
                muteEnabled = SoodexApp.getSpMgr().getBoolean("sp17a", false);
            } else {
                return false;
            }
        }
        return  muteEnabled;
    }

    /**
     * Unlike isMuted, a missing SPMgr caches false, so music stays off for this process until it
     * is toggled.
     */
    public boolean isMusicEnabled() {
        if (musicEnabled == null) {
            if (SoodexApp.getSpMgr() != null) {
                musicEnabled = SoodexApp.getSpMgr().getBoolean("spm002", true);
            } else {
                musicEnabled = false;
            }
        }
        return musicEnabled;
    }

    public boolean isSoundEffectsEnabled() {
        if (soundEffectsEnabled == null) {
            if (SoodexApp.getSpMgr() != null) {
                soundEffectsEnabled = SoodexApp.getSpMgr().getBoolean("spm001", true);
            } else {
                soundEffectsEnabled = false;
            }
        }
        return soundEffectsEnabled;
    }

    /**
     * Acts only when the app's own mute setting is on, and otherwise returns false without
     * touching the stream. API 23 and later use ADJUST_MUTE or ADJUST_UNMUTE, and older versions
     * use setStreamMute. Returns true once the music stream has been adjusted.
     */
    public boolean setStreamMuted(Context context, boolean isMuted) {
        try {
            if (isMuted()) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isMuted) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                    } else {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    }
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMuted);
                }
                return true;
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        return false;
    }
    /**
     * With no player, it creates one for id, loops it and starts it. If the same id is already
     * playing, it returns untouched. If a different id is playing, it stops and releases that
     * player, creates one for id, and starts it.
     */
    public void playMusic(int id) {
        if (isMusicEnabled()) {
            try {

                if (currentPlayer == null) {
                    currentPlayer = MediaPlayer.create(context, getMusicResource(id));
                    currentPlayer.setLooping(true);
                }
                try {
                    if (currentPlayer.isPlaying()) {
                        if (currentMusicId == id) {
                            return;
                        } else {
                            currentPlayer.stop();
                            currentPlayer.release();
                            currentPlayer = null;

                            currentPlayer = MediaPlayer.create(context, getMusicResource(id));
                            currentPlayer.setLooping(true);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                currentPlayer.start();
                currentMusicId = id;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
    }

    /**
     * Release is attempted even when stop throws, and the static player is cleared either way. The
     * next playMusic therefore always builds a fresh player.
     */
    public void stopMusic() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentMusicId = 0;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                SoodexApp.logException(e);
            }

            try {
                currentPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentPlayer = null;
    }

    /**
     * Returns 2, 3 or 4, which are the three game tracks in getMusicResource. The menu track 1 is
     * never chosen.
     */
    public static int randomMusicTrack() {
        Random r = new Random();
        return r.nextInt(3) + 2;
    }

    /**
     * Any id outside 1–4 yields resource id 0.
     */
    private int getMusicResource(int id) {
        int resourceId = 0;

        switch (id) {
            case 1:
                resourceId = R.raw.music_menu;
                break;
            case 2:
                resourceId = R.raw.music_game_1;
                break;
            case 3:
                resourceId = R.raw.music_game_2;
                break;
            case 4:
                resourceId = R.raw.music_game_3;
                break;
        }

        return resourceId;
    }

    /**
     * Both icon getters reflect the cached flags, which load on first use.
     */
    public int getMusicIcon() {
        if (isMusicEnabled()) {
            return R.drawable.icb_music_on;
        } else {
            return R.drawable.icb_music_off;
        }
    }

    public int getSoundIcon() {
        if (isSoundEffectsEnabled()) {
            return R.drawable.icb_sound_on;
        } else {
            return R.drawable.icb_sound_off;
        }
    }

    /**
     * Every effect below goes through playSound, so each one respects the effects flag.
     */
    public void playAchievementSound() {
        playSound(R.raw.sfx_achievement);
    }
    public void playWheelSpinSound() {
        playSound(R.raw.sfx_wheel_spin);
    }
    public void playButtonClickSound() {
        playSound(R.raw.btn_click);
    }
    public void playHintSound() {
        playSound(R.raw.btn_hint);
    }
    public void playIntroSound() {
        playSound(R.raw.intro);
    }
    public void playLostSound() {
        playSound(R.raw.lost);
    }
    public void playRightSound() {
        playSound(R.raw.right);
    }
    public void playWonSound() {
        playSound(R.raw.won);
    }
    public void playWrongSound() {
        playSound(R.raw.wrong);
    }
}
