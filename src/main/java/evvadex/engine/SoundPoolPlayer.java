/*
 * Plays sound effects through a single SoundPool and keeps the ids of looping streams so they can
 * be paused, resumed or stopped together. The constructor loads each R.raw resource into the pool,
 * keeping the resource id in soundIds and the pool's handle at the same index in loadedHandles.
 * play maps a resource id to its handle, applies the clamped volume and pan, and records looping
 * streams in streamIds, whose live length is activeStreams. create chooses between this class and
 * MediaPlayerPool by device class, and both classes handle the players pair the same way.
 */
package evvadex.engine;

import evvadex.huntress.Game;
import evvadex.huntress.R;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.lang.reflect.Field;

public class SoundPoolPlayer implements GameScreen {

    private SoundPool pool;
    /**
     * soundIds[i] and loadedHandles[i] always describe the same sound.
     */
    private int[] soundIds;
    private int[] loadedHandles;
    /**
     * A fixed-size list of looping stream ids. Only indexes below activeStreams are read, and -1
     * marks an empty slot.
     */
    private int[] streamIds;
    private float volume;
    private boolean muted;
    private int activeStreams;
    private MediaPlayer[] players;
    private int playerIndex;
    private int[] excludedIds;


    public SoundPoolPlayer() {
        pool = null;
        soundIds = null;
        loadedHandles = null;
        streamIds = null;
        volume = 1.0f;
        muted = false;
        activeStreams = 0;
        players = new MediaPlayer[]{null, null};
        playerIndex = 1;
        excludedIds = new int[]{};

        volume = 1f;
        muted = false;

        // Device classes 1 and 2 get a pool of 4 simultaneous streams, and all other classes get
        // 8.
        int deviceClass = ByteUtil.getDeviceClass();
        int maxStreams = 8;
        if ((deviceClass == 1) || (deviceClass == 2)) {
            maxStreams = 4;
        }

        pool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);

        // The slots start at -1 so that stopLoops, pause and resume skip unused entries.
        streamIds = new int[100];
        for (int j = 0; j < streamIds.length; j++) {
            streamIds[j] = -1;
        }

        Field[] fields = R.raw.class.getDeclaredFields();
        int count = 0;
        for (int i1 = 0; i1 < fields.length; i1++) {
            int sndId = -1;
            try {
                sndId = fields[i1].getInt(null);
            } catch (Throwable e) {
            }
            boolean exclude = false;
            for (int k = 0; k < excludedIds.length; k++) {
                if (sndId == excludedIds[k]) {
                    exclude = true;
                }
            }
            if (!exclude) {
                count++;
            }
        }
        // The first pass counts fields even when their value cannot be read, and the second pass
        // skips those.
        soundIds = new int[count];
        loadedHandles = new int[count];

        int poolIndex = 0;
        for (int idx = 0; idx < fields.length; idx++) {
            int sndId = -1;
            try {
                sndId = fields[idx].getInt(null);
            } catch (Throwable e) {
            }
            boolean exclude = false;
            for (int k = 0; k < excludedIds.length; k++) {
                if (sndId == excludedIds[k])
                    exclude = true;
            }
            if ((sndId != -1) && (!exclude)) {
                soundIds[poolIndex] = sndId;
                // Each sound is loaded with priority 1. A return of -1 is logged with the resource
                // id in hex, and poolIndex still advances.
                loadedHandles[poolIndex] = pool.load(Game.gameActivity, sndId, 1);
                if (loadedHandles[poolIndex] == -1) {
                    Game.logInfo("Load snd: " + String.format("%x", new Object[]{Integer.valueOf(sndId)}) + " failed");
                }
                poolIndex++;
            }
        }
    }

    public static GameScreen create() {
        int deviceClass = ByteUtil.getDeviceClass();
        // Device classes 1 and 2 get MediaPlayerPool, so the 4-stream setting above applies only
        // when this class is built directly.
        if ((deviceClass != 1) && (deviceClass != 2)) {
            return new SoundPoolPlayer();
        }
        return new MediaPlayerPool();
    }

    @Override
    public void stopLoops() {
        // Stops each tracked loop and clears its slot, then empties the list by setting
        // activeStreams to 0.
        for (int i = 0; i < activeStreams; i++) {
            if (streamIds[i] != -1) {
                pool.stop(streamIds[i]);
                streamIds[i] = -1;
            }
        }
        activeStreams = 0;
    }

    /**
     * Pauses the loops but keeps their ids so that resume can resume them.
     */
    @Override
    public void pause() {
        for (int i = 0; i < activeStreams; i++) {
            if (streamIds[i] != -1) {
                pool.pause(streamIds[i]);
            }
        }
        stopMediaPlayers();
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void resume() {
        for (int i = 0; i < activeStreams; i++) {
            if (streamIds[i] != -1) {
                pool.resume(streamIds[i]);
            }
        }
        resumeMediaPlayer();
    }

    public void stopMediaPlayers() {
        boolean playing = false;

        if (players[playerIndex] != null) {
            try {
                // isPlaying can throw on a player in a bad state, so an exception is treated as
                // not playing.
                playing = players[playerIndex].isPlaying();
            } catch (Throwable e) {
                playing = false;
            }
        }

        if ((players[playerIndex] != null) && (playing)) {
            try {
                players[playerIndex].pause();
            } catch (Throwable e) {
            }
        }
        int otherIndex;
        if (playerIndex == 0) {
            otherIndex = 1;
        } else {
            otherIndex = 0;
        }
        // The non-current slot is stopped, released and cleared, with any error ignored.
        if (players[otherIndex] != null) {
            try {
                players[otherIndex].stop();
                players[otherIndex].release();
            } catch (Throwable e) {
            }
            players[otherIndex] = null;
        }
    }

    public void resumeMediaPlayer() {
        boolean playing = false;

        if (players[playerIndex] != null) {
            try {
                playing = players[playerIndex].isPlaying();
            } catch (Throwable e) {
                playing = false;
            }
        }

        if ((players[playerIndex] != null) && (!playing)) {
            try {
                // Unlike MediaPlayerPool, the restart gain is scaled by this.volume.
                players[playerIndex].setVolume(1.0f * volume, 1.0f * volume);
                players[playerIndex].start();
            } catch (Throwable e) {
            }
        }
    }

    public void stopStream(int streamId) {
        // The pool check lets stopStream be called even when no pool exists.
        if (pool != null) {
            pool.stop(streamId);
        }
    }

    @Override
    public void play(int id){
        play(id, 1.0F, 0.0F, 0);
    }

    @Override
    public int play(int id, float vol, float pan, int loop) {
        int streamId = -1;

        if (vol > 1.0F) {
            vol = 1.0F;
        }
        if (vol < 0.0F) {
            vol = 0.0F;
        }
        if (pan > 1.0F) {
            pan = 1.0F;
        }
        if (pan < -1.0F) {
            pan = -1.0F;
        }
        // Nothing plays while muted, at zero master volume or without a pool, and the result then
        // stays -1.
        if ((pool != null) && (!muted) && (volume > 0.0f)) {
            int soundIndex = -1;
            for (int k = 0; k < soundIds.length; k++) {
                if (soundIds[k] == id) {
                    soundIndex = k;
                    break;
                }
            }

            if (soundIndex != -1) {
                // Loops get priority 2 so that the SoundPool prefers them over one-shot sounds at
                // priority 1 when it runs out of streams.
                int priority = 1;
                if (loop != 0) {
                    priority = 2;
                }
                // Only the side away from the pan is reduced. Pan 0.5 with vol 1 and volume 1
                // plays the left channel at 0.5 and the right at 1.
                if (pan == 0.0f) {
                    streamId = pool.play(loadedHandles[soundIndex], vol * volume, vol * volume, priority, loop, 1.0F);
                } else if (pan < 0.0f) {
                    streamId = pool.play(loadedHandles[soundIndex], vol * volume, vol * volume * (pan + 1.0F), priority, loop, 1.0F);
                } else {
                    streamId = pool.play(loadedHandles[soundIndex], vol * volume * (1.0F - pan), vol * volume, priority, loop, 1.0F);
                }
                // Looping streams are remembered (at most 100) so they can be stopped later
                if ((streamId != -1) && (loop != 0)) {
                    // When a 101st loop arrives, the oldest loop at index 0 is stopped and the
                    // other 99 shift down one place. The new id then goes into index 99, and
                    // activeStreams stays at 100.
                    activeStreams += 1;
                    if (activeStreams > 100) {
                        stopStream(streamIds[0]);
                        System.arraycopy(streamIds, 1, streamIds, 0, 99);
                        activeStreams = 100;
                    }
                    streamIds[(activeStreams - 1)] = streamId;
                }
            }
        }
        return streamId;
    }

    /**
     * Unmuting after a mute resumes only the music player, because stopLoops has already cleared
     * the loop list.
     */
    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) {
            stopLoops();
        } else {
            resume();
        }
    }

}
