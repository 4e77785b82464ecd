/*
 * Hands out int request codes from one atomic counter shared by the whole process, so concurrent
 * callers never get the same code.
 */
package com.mivorio.dev605364.app826250;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes that are never repeated. The counter starts from the clock, so the
 * codes also differ from those of PendingIntents kept from an earlier process.
 */
final class IdGenerator
{
  /**
   * Seeded with epoch seconds, so a later process starts above the codes an earlier one issued,
   * unless that process used more codes than seconds have passed since.
   */
  private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

  private IdGenerator()
  {
  }

  static int nextId()
  {
    return next.incrementAndGet();
  }
}
