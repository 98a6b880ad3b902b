/*
 * Plays sound effects with Android MediaPlayer instances instead of a SoundPool. The constructor
 * reads every resource id in R.raw by reflection and creates two players per sound in pool, so
 * sound index n owns slots 2n and 2n+1. play finds the sound's index by a linear search of
 * soundIds, computes left and right gains from volume, vol and pan, starts whichever of the pair
 * is idle and returns its pool slot as the stream id. The muted flag blocks new playback, while
 * pause and resume act on the separate players pair.
 */
package evvadex.engine;

import evvadex.huntress.Game;
import evvadex.huntress.R;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.lang.reflect.Field;

public class MediaPlayerPool
        implements GameScreen {
  /**
   * Resource ids in the order they were found. Index n matches pool slots 2n and 2n+1.
   */
  private int[] soundIds;
  private float volume;
  private boolean muted;
  private MediaPlayer[] pool;
  private MediaPlayer[] players;
  /**
   * Selects the current slot in players. The other slot is the one that stopMediaPlayers releases.
   */
  private int playerIndex;
  private int[] excludedIds;

  public MediaPlayerPool() {
    soundIds = null;
    volume = 1.0F;
    muted = false;
    players = new MediaPlayer[]{null, null};
    playerIndex = 1;
    excludedIds = new int[0];

    volume = 1.0F;
    muted = false;

    // Two passes run over the same fields: the first sizes the arrays and the second fills them.
    // With excludedIds empty, no field is skipped as excluded.
    Field[] fields = R.raw.class.getDeclaredFields();
    int i = 0;
    for (int j = 0; j < fields.length; j++) {
      int k = -1;
      try {
        k = fields[j].getInt(null);
      } catch (Throwable e) {
      }
      boolean exclude = false;
      for (int m = 0; m < this.excludedIds.length; m++) {
        if (k == this.excludedIds[m]) {
          exclude = true;
        }
      }
      if (!exclude) {
        i++;
      }
    }
    // The first pass also counts fields whose value could not be read. The second pass skips those
    // (k == -1), so n can end below i.
    this.soundIds = new int[i];
    // Two players per sound so the same sound can overlap once
    this.pool = new MediaPlayer[i * 2];

    int n = 0;
    for (int j = 0; j < fields.length; j++) {
      int k = -1;
      try {
        k = fields[j].getInt(null);
      } catch (Throwable e) {
      }
      boolean exclude = false;
      for (int i1 = 0; i1 < this.excludedIds.length; i1++) {
        if (k == this.excludedIds[i1]) {
          exclude = true;
        }
      }
      if ((k != -1) && (!exclude)) {
        this.soundIds[n] = k;

        // Both players of a pair use STREAM_MUSIC, so they follow the media volume.
        this.pool[(n * 2 + 0)] = MediaPlayer.create(Game.gameActivity, this.soundIds[n]);
        this.pool[(n * 2 + 0)].setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.pool[(n * 2 + 1)] = MediaPlayer.create(Game.gameActivity, this.soundIds[n]);
        this.pool[(n * 2 + 1)].setAudioStreamType(AudioManager.STREAM_MUSIC);

        n++;
      }
    }
  }

  /**
   * Nothing is tracked here, so muting does not stop sounds that are already playing.
   */
  @Override
  public void stopLoops() {
  }

  @Override
  public void pause() {
    stopMediaPlayers();
  }

  @Override
  public boolean isMuted() {
    return this.muted;
  }

  @Override
  public void resume() {
    resumeMediaPlayer();
  }

  public void stopMediaPlayers() {
    // isPlaying can throw on a player in a bad state, so an exception is treated as not playing.
    boolean playing = false;

    if (this.players[this.playerIndex] != null) {
      try {
        playing = this.players[this.playerIndex].isPlaying();
      } catch (Throwable e) {
        playing = false;
      }
    }
    if ((this.players[this.playerIndex] != null) && (playing)) {
      try {
        // The current player is paused rather than stopped, so resumeMediaPlayer can continue it
        // later.
        this.players[this.playerIndex].pause();
      } catch (Throwable e) {
      }
    }
    int otherIndex;
    if (this.playerIndex == 0) {
      otherIndex = 1;
    } else {
      otherIndex = 0;
    }
    // The non-current slot is stopped, released and cleared, with any error ignored.
    if (this.players[otherIndex] != null) {
      try {
        this.players[otherIndex].stop();
        this.players[otherIndex].release();
      } catch (Throwable e) {
      }
      this.players[otherIndex] = null;
    }
  }

  public void resumeMediaPlayer() {
    boolean playing = false;

    if (this.players[this.playerIndex] != null) {
      try {
        playing = this.players[this.playerIndex].isPlaying();
      } catch (Throwable e) {
        playing = false;
      }
    }
    if ((this.players[this.playerIndex] != null) && (!playing)) {
      try {
        // Restarts at a fixed gain of 1.0 on both channels. this.volume is not applied here.
        this.players[this.playerIndex].setVolume(1.0F, 1.0F);
        this.players[this.playerIndex].start();
      } catch (Throwable e) {
      }
    }
  }

  @Override
  public void play(int id){
    play(id, 1.0F, 0.0F, 0);
  }

  @Override
  public int play(int id, float vol, float pan, int loop) {
    int streamId = -1;

    // vol is clamped to 0..1 and pan to -1..1 before the gains are worked out.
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
    float leftVol = 0.0F;
    float rightVol = 0.0F;

    // Only the side away from the pan is reduced. With volume 1 and vol 1, pan -0.5 gives left 1
    // and right 0.5, and pan 0.25 gives left 0.75 and right 1.
    if (pan == 0.0F) {
      leftVol = this.volume * vol;
      rightVol = this.volume * vol;
    }
    else if (pan < 0.0F) {
      leftVol = this.volume * vol;
      rightVol = this.volume * vol * (pan + 1.0F);
    }
    else {
      leftVol = this.volume * vol * (1.0F - pan);
      rightVol = this.volume * vol;
    }
    if ((!this.muted) && (this.volume > 0.0F)) {
      int i = -1;
      // This is a linear search. An id that is not found leaves i at -1, and the call returns -1.
      for (int j = 0; j < this.soundIds.length; j++) {
        if (this.soundIds[j] == id) {
          i = j;
          break;
        }
      }
      if (i != -1) {
        int k = -1;
        // If either player of the pair is missing, both are reset and released, with errors
        // ignored, and then created again from the stored resource id.
        if ((this.pool[(i * 2 + 0)] == null) || (this.pool[(i * 2 + 1)] == null)) {
          try {
            this.pool[(i * 2 + 0)].reset();
            this.pool[(i * 2 + 0)].release();
            this.pool[(i * 2 + 1)].reset();
            this.pool[(i * 2 + 1)].release();
          } catch (Throwable e) {
          }
          Game.logInfo(i + " inst failed, reloading");

          this.pool[(i * 2 + 0)] = MediaPlayer.create(Game.gameActivity, this.soundIds[i]);
          this.pool[(i * 2 + 0)].setAudioStreamType(AudioManager.STREAM_MUSIC);
          this.pool[(i * 2 + 1)] = MediaPlayer.create(Game.gameActivity, this.soundIds[i]);
          this.pool[(i * 2 + 1)].setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try
        {
          // Pick whichever of the two players is idle
          if ((this.pool[(i * 2 + 0)] == null) || (this.pool[(i * 2 + 0)].isPlaying())) {
            if ((this.pool[(i * 2 + 1)] == null) || (this.pool[(i * 2 + 1)].isPlaying()))
              k = -1;
            else
              k = 1;
          }
          else {
            k = 0;
          }
          if (k != -1) {
            this.pool[(i * 2 + k)].setVolume(leftVol, rightVol);
            this.pool[(i * 2 + k)].start();
            // The stream id is the pool slot, so sound index 3 on its second player gives 7. An
            // exception from start leaves it at -1.
            streamId = i * 2 + k;
          }
        } catch (Throwable e) {
        }
      }
    }
    return streamId;
  }

  @Override
  public void setMuted(boolean muted) {
    // stopLoops does nothing in this class, so muting only blocks later calls to play. Unmuting
    // runs resume, which restarts the current music player.
    this.muted = muted;
    if (this.muted)
      stopLoops();
    else
      resume();
  }
}
