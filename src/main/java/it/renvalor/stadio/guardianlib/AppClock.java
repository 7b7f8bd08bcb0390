/*
 * A shifted clock that adds a static gap to system time: setRefTime(1000) at system time 400
 * stores 600, and a later reading at 500 returns 1100. The static initializer starts the gap near
 * zero.
 */
package it.renvalor.stadio.guardianlib;

import java.util.Date;

public class AppClock {
  private static long mGap;

  static {
    setRefTime(System.currentTimeMillis());
  }

  public static void setRefTime(long refTime) {
    mGap = refTime - System.currentTimeMillis();
  }

  public static void setGap(long gap) {
    mGap = gap;
  }

  public static long getGap() {
    return mGap;
  }

  public static long currentTimeMillis() {
    return mGap + System.currentTimeMillis();
  }

  public static Date newDate() {
    return new Date(currentTimeMillis());
  }
}
