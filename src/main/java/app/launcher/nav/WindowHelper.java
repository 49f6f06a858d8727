/*
 * Gathers one-line wrappers around platform window, surface and audio calls. It pairs each layout
 * suppression with a matching resume for the navigation-bar and status-bar row layouts, and it
 * turns off the system's contrast enforcement for a window's bars.
 */
package app.launcher.nav;

import android.media.AudioAttributes;
import android.view.SurfaceControl;
import android.view.Window;

import com.fenvevia.qiangu.launcher.nav.NavBarReorderRowLayout;
import com.fenvevia.qiangu.launcher.statusbar.StatusBarReorderRowLayout;

public abstract class WindowHelper {

  /**
   * Applies the capture policy to the given builder in place; the builder's later build() carries
   * it.
   */
  public static void setCapturePolicy(AudioAttributes.Builder builder, int allowedCapturePolicy) {
    builder.setAllowedCapturePolicy(allowedCapturePolicy);
  }

  /**
   * resumeNavLayout is the matching call that turns layout back on.
   */
  public static void suppressNavLayout(NavBarReorderRowLayout nav) {
    nav.suppressLayout(true);
  }
  public static void resumeNavLayout(NavBarReorderRowLayout nav) {
    nav.suppressLayout(false);
  }
  /**
   * Counterpart of suppressStatusLayout; call it after the batch of changes so layout runs again.
   */
  public static void resumeStatusLayout(StatusBarReorderRowLayout status) {
    status.suppressLayout(false);
  }

  public static void suppressStatusLayout(StatusBarReorderRowLayout status) {
    status.suppressLayout(true);
  }
  /**
   * Each call returns a fresh transaction; nothing here applies it.
   */
  public static SurfaceControl.Transaction newSurfaceTransaction() {
    return new SurfaceControl.Transaction();
  }
  public static void noOp() {}
  /**
   * Stops the system from enforcing contrast behind a transparent navigation bar.
   */
  public static void disableNavBarContrast(Window window) {
    window.setNavigationBarContrastEnforced(false);
  }
  public static void disableStatusBarContrast(Window window) {
    window.setStatusBarContrastEnforced(false);
  }
}
