/*
 * Manages one media Player per sound described in Layout.soundTable. create builds and prefetches
 * a player, start plays it, and release stops it and frees it unless it is flagged to stay.
 * pauseAll pauses playing sounds through Layout, and playQueued restarts them. Slot 0 is 0 while
 * playing, 1 after release and 3 after pauseAll; slot 1 holds flags, slot 2 a format code, slot 7
 * a save-byte index for volume and slot 9 a preload mode. The constructor fills the static table
 * and players, so it must run before the static methods.
 */
package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPool implements PlayerListener
{
  // Shared sound table: each sound uses 11 ints, slot 0 holds its play state
  private static int[] table  = null;
  private static Player[] players = null;
  
  public SoundPool()
  {
    table = Layout.soundTable;
    players = new Player[table.length / 11];
  }
  public final void release(int idx) {try {
    int base = idx * 11;
    Player player = players[idx];
    // The sound is marked stopped before any check, so it reads as stopped even when it has no
    // player.
    table[base] = 1;
    if ((player == null) || (player.getState() == Player.CLOSED))
      return;
    if (player.getState() == Player.STARTED)
      player.stop();
    // Flag bit 2 keeps the stopped player for reuse; otherwise the player is freed.
    if ((table[(base + 1)] & 2) != 0) {
      return;
    }
    try
    {
      player.removePlayerListener(this);
      // A prefetched player becomes realized after deallocate, so the next check closes it too.
      if (player.getState() == Player.PREFETCHED) {
        player.deallocate();
      }
      if ((player.getState() == Player.REALIZED) || (player.getState() == Player.UNREALIZED)) {
        player.close();
      }
      players[idx] = null;
    }
    catch (Throwable e) {
    }
  } catch (Throwable e) { 

  } }
  
  public final void create(int idx) {try {
    int base = idx * 11;
    int flags = table[(base + 1)];
    
    Player player = players[idx];
    // Flags of -1 mean the sound never gets a player.
    if ((player != null) || (-1 == flags)) {
      return;
    }
    
    String mime = null;
    switch (table[(base + 2)]) {
	  case 1:
        mime = "audio/midi";
	  break;
      case 2:
        mime = "audio/amr";
	  break;
      case 4:
        mime = "audio/mmf";
	  break;
      case 6:
        mime = "audio/wav";
	  break;
      case 7:
        mime = "audio/mpeg";
	  break;
      case 8:
        mime = "audio/amr-wb";
    }
    
    // A format code not listed above leaves mime null.
    players[idx] = (player = Manager.createPlayer(Layout.openSoundStream(idx), mime));
    // Each setup step has its own catch so that one failure does not skip the rest; the listener
    // is added last so that endOfMedia reaches playerUpdate.
    try {
      player.realize();
    }
    catch (Throwable e) {
    }
    try {
      player.prefetch();
    }
    catch (Throwable e) {
    }
    try {
      player.setLoopCount(1);
    }
    catch (Throwable e) {
    }
    player.addPlayerListener(this);
  } catch (Throwable e) { 

  } }
  
  public final void start(int idx) {try {
    Player player = players[idx];
    if (player == null) {
      return;
    }
    int playerState = player.getState();
    try {
      if ((playerState != Player.PREFETCHED) && (playerState != Player.CLOSED) && (playerState != Player.STARTED)) {
        create(idx);
      }
    }
    catch (Throwable e) {
    }
    try {
      int base = idx * 11;
      // Volume is set only when slot 7 names a save byte and the player is neither closed nor
      // unrealized.
      if ((table[base + 7] != -1) && (players[idx].getState() != Player.CLOSED) && (players[idx].getState() != Player.UNREALIZED)) {
        ((VolumeControl)player.getControl("VolumeControl")).setLevel(HG.loadSaveByte(table[base + 7]));
      }
    }
    catch (Throwable e)
    {
    }
    player.start();
    // The state becomes 0 only after start returns; if start throws, the outer catch leaves the
    // state unchanged.
    table[idx * 11] = 0;
  } catch (Throwable e) { 

  } }
  
  public static void pauseAll()
  {
    for (int i = 0; i < Layout.soundCount; i++) {
      if (table[i * 11] == 0) {
        Layout.pauseSound(i);
        table[i * 11] = 3;
      }
    }
  }
  
  public static void playQueued() {
    for (int i = 0; i < Layout.soundCount; i++) {
      if (table[i * 11] == 3) {
        Layout.startSound(i);
      }
    }
  }
  
  public void playerUpdate(Player player, String event, Object data) {try {
    int idx = -1;
    for (int i = 0; i < Layout.soundCount; i++) {
      if (players[i] == player) {
        idx = i;
        break;
      }
    }
    if ((idx != -1) && (event.equals("endOfMedia"))) {
      Layout.onSoundEnded(idx);
    }
  } catch (Throwable e) { 

  } }
  
  public static void play(int channel, int idx)
  {
    // On channel 4, a playing sound with flag 0x10 takes precedence: its volume is reapplied and
    // idx is not started.
    if (channel == 4) {
      int oldIdx = -1;
      for (int i = 0; i < players.length; i++) {
        if ((table[(i * 11)] == 0) && ((table[(i * 11 + 1)] & 0x10) != 0)) {
          oldIdx = i;
          break;
        }
      }
    if (oldIdx != -1)
    {
      int base = oldIdx * 11;
      if ((table[base + 7] != -1) && (players[oldIdx].getState() != Player.CLOSED) && (players[oldIdx].getState() != Player.UNREALIZED))
      {
        ((VolumeControl)players[oldIdx].getControl("VolumeControl")).setLevel(HG.loadSaveByte(table[base + 7]));
      }
      return;
    }
    else {
      Layout.startSound(idx);
      return;
    }
    }
    
    Layout.startSound(idx);

  }
  
  public final void loadPlayers()
  {
    int i = 0; for (int end = players.length; i < end; i++) {
      int base = i * 11;
      if (table[(base + 9)] == 0) {
        if (players[i] != null) {
          players[i].close();
        }
        players[i] = null;
        // A dropped sound no longer counts as playing.
        table[base] = 1;
      } else if ((table[(base + 9)] == 1) && (players[i] == null)) {
        create(i);
      }
      // Progress runs from 66 toward 100; with four players it reports 66, 74, 83 and 91.
      HG.setLoadProgress(66 + i * 34 / players.length);
    }
  }
  

  public static void resumeVolume()
  {
    // When save byte 4 is above zero, the first playing sound with flag 0x10 gets its volume
    // again; otherwise Layout.reset is called.
    if (HG.loadSaveByte(4) > 0) {
      int oldIdx = -1;
      for (int i = 0; i < players.length; i++) {
        if ((table[(i * 11)] == 0) && ((table[(i * 11 + 1)] & 0x10) != 0)) {
          oldIdx = i;
          break;
        }
      }
      if (oldIdx != -1)
      {
        int base = oldIdx * 11;
        if ((table[base + 7] != -1) && (players[oldIdx].getState() != Player.CLOSED) && (players[oldIdx].getState() != Player.UNREALIZED))
        {
          ((VolumeControl)players[oldIdx].getControl("VolumeControl")).setLevel(HG.loadSaveByte(table[base + 7]));
        }
      }
    }
    else {
      Layout.reset();
    }
  }
}
