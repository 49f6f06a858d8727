/*
 * Debounces navigation-bar actions: tryAcquire accepts an action only if enough time has passed
 * since the last accepted press of the same action, measured on the monotonic clock. Each action's
 * last time sits in a shared array slot indexed by its ordinal.
 */
package app.launcher.nav;

import android.os.SystemClock;
import android.util.Log;

  public abstract class NavBarActionGate {

    // 默认 350ms 防抖；ROTATE、PIP_SINGLE、PIP_DUAL、REST_SCREEN 延长到 800ms
    public static final long[] lastActionTimes = new long[NavBarItem.values().length];

    public static boolean tryAcquire(NavBarItem action) {
      long minInterval = (action == NavBarItem.ROTATE ||
          action == NavBarItem.PIP_SINGLE ||
          action == NavBarItem.PIP_DUAL ||
          action == NavBarItem.REST_SCREEN) ? 800L : 350L;
      long now = SystemClock.elapsedRealtime();
      int idx = action.ordinal();
       // The lock makes the check and the update one step, so two threads cannot both pass inside
       // the interval.
       synchronized (lastActionTimes) {
            if (now - lastActionTimes[idx] < minInterval) {
                Log.i("NavBarActionGate", "drop " + action.name() + " interval=" + (now - lastActionTimes[idx]) + "ms");
                return false;
            }
            // Only accepted presses update the slot, so a burst of dropped presses does not extend
            // the wait.
            lastActionTimes[idx] = now;
        }
      return true;
    }
  }
