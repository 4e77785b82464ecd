/*
 * Each of loading, expanding and saving has an in-progress, a done and an error value, and loading
 * and expanding also have a cancelled value.
 */
package com.mivorio.dev605364.app826250;

/**
 * What a PlaylistManager last did, kept in its preferences under STATUS and sent with its
 * broadcasts.
 */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
