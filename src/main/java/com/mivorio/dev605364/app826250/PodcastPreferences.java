/*
 * Reads the player type from the default shared preferences and falls back to STREAM when the key
 * is absent or holds a name that matches no PlayerType constant.
 */
package com.mivorio.dev605364.app826250;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
final class PodcastPreferences
{
  private PodcastPreferences()
  {
  }

  static PlayerType getPlayerType(Context ctx)
  {
    String name = PreferenceManager.getDefaultSharedPreferences(ctx).getString("player_type", PlayerType.STREAM.name());
    try {
      return PlayerType.valueOf(name);
    }
    catch (IllegalArgumentException e) {
      return PlayerType.STREAM;
    }
  }
}
