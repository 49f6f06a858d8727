/*
 * ThreadFactory whose instances each make one kind of thread, fixed by the variant given at
 * construction. newThread maps the variant either to a fixed name passed to
 * LauncherUtils.newThread or to a factory method of another class that builds the thread itself.
 */
package app.launcher.task;

import com.fenvevia.qiangu.launcher.avh.AvhStartupDebug;
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastCenterHost;
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastController;
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastMirrorClient;
import com.fenvevia.qiangu.launcher.vehicle.VehiclePushFirstHub;

import app.util.LauncherUtils;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Being final, it cannot change after construction, so every thread from one instance comes
     * from the same branch.
     */
    public final int variant;

    public NamedThreadFactory(int i) {
        this.variant = i;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        // Variants 0 to 20, 27, 28 and any unlisted value pass a fixed name and true to
        // LauncherUtils.newThread. Variants 21 to 26 hand the runnable to another class, which
        // chooses the thread's name and settings. For example, variant 10 yields a thread named
        // TopHubWork, while 29, -1 or any other unlisted value yields BydWeatherIo.
        switch (this.variant) {
            case 0:
                return LauncherUtils.newThread(runnable, "custom-sound-preview", true);
            case 1:
                return LauncherUtils.newThread(runnable, "door-warn-preview-release", true);
            case 2:
                return LauncherUtils.newThread(runnable, "LocalMusicCover", true);
            case 3:
                return LauncherUtils.newThread(runnable, "LocalMusicCoverBg", true);
            case 4:
                return LauncherUtils.newThread(runnable, "local-music-lyric", true);
            case 5:
                return LauncherUtils.newThread(runnable, "LocalMusicCoverScale", true);
            case 6:
                return LauncherUtils.newThread(runnable, "local-music-user-io", true);
            case 7:
                return LauncherUtils.newThread(runnable, "LyricFetch", true);
            case 8:
                return LauncherUtils.newThread(runnable, "DeskVideoOpt", true);
            case 9:
                return LauncherUtils.newThread(runnable, "SettingsInflate", true);
            case 10:
                return LauncherUtils.newThread(runnable, "TopHubWork", true);
            case 11:
                return LauncherUtils.newThread(runnable, "TopHubWrite", true);
            case 12:
                return LauncherUtils.newThread(runnable, "CoverArtCaa", true);
            case 13:
                return LauncherUtils.newThread(runnable, "KuwoCarCover", true);
            case 14:
                return LauncherUtils.newThread(runnable, "MusicPlaybackHub", true);
            case 15:
                return LauncherUtils.newThread(runnable, "park-ac-auto-off", true);
            case 16:
                return LauncherUtils.newThread(runnable, "park-drl-auto-off", true);
            case 17:
                return LauncherUtils.newThread(runnable, "park-seat-climate", true);
            case 18:
                return LauncherUtils.newThread(runnable, "PipAppPicker", true);
            case 19:
                return LauncherUtils.newThread(runnable, "PipLaunch-prepare", true);
            case 20:
                return LauncherUtils.newThread(runnable, "SettingsBackup", true);
            case 21:
                // No name appears here for these six variants; InstrumentCastCenterHost serves
                // both 22 and 23, through two different methods.
                return AvhStartupDebug.createThread(runnable);
            case 22:
                return InstrumentCastCenterHost.createThread(runnable);
            case 23:
                return InstrumentCastCenterHost.createSecondaryThread(runnable);
            case 24:
                return InstrumentCastController.createThread(runnable);
            case 25:
                return InstrumentCastMirrorClient.createThread(runnable);
            case 26:
                return VehiclePushFirstHub.createThread(runnable);
            case 27:
                return LauncherUtils.newThread(runnable, "StartupDebugPersist", true);
            case 28:
                return LauncherUtils.newThread(runnable, "vehicle-auto", true);
            default:
                // The default branch catches every unlisted int, so an unexpected variant still
                // produces a thread, named BydWeatherIo, instead of failing.
                return LauncherUtils.newThread(runnable, "BydWeatherIo", true);
        }
    }
}
