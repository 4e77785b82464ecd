package com.mivorio.dev605364.app826250;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread between start() and stop(). Starting a
 * running timer changes nothing.
 */
final class BlinkTimer
{
  private static final long INTERVAL_MILLIS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;
  private final Runnable loop = new Runnable()
  {
    @Override
    public void run()
    {
      tick.run();
      if (running) {
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    }
  };

  BlinkTimer(Runnable tick)
  {
    this.tick = tick;
  }

  void start()
  {
    if (!running) {
      running = true;
      handler.postDelayed(loop, INTERVAL_MILLIS);
    }
  }

  void stop()
  {
    running = false;
    handler.removeCallbacks(loop);
  }
}
