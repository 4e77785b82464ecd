/*
 * The one player kind, STREAM, whose ordinal 0 the extra carries.
 */
package com.mivorio.dev605364.app826250;

/**
 * How the player gets a track. The PLAYER_TYPE extra carries the ordinal.
 */
public enum PlayerType
{
  STREAM
}
