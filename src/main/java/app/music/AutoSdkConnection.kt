/*
 * Service connections that report binding results back to AutoSdkClient and wake a waiting thread
 * through a CountDownLatch. BindConnection publishes its binder and package into AutoSdkClient's
 * shared fields. OneShotConnection reads a single track into a holder supplied by the caller. Both
 * also count down on disconnect, so a waiter is released even when no binder arrives.
 */
package app.music

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import kotlin.jvm.internal.Ref
import java.util.concurrent.CountDownLatch

sealed class AutoSdkConnection : ServiceConnection {

    class BindConnection(
        private val latch: CountDownLatch,
        private val packageName: String,
    ) : AutoSdkConnection() {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val bound = service
            val boundPackage = packageName
            synchronized(AutoSdkClient.lock) {
                // Callbacks from a connection that is no longer current are dropped, and so is
                // their latch count-down. This keeps a replaced binding from overwriting the newer
                // one's state.
                if (AutoSdkClient.boundConnection !== this) return
                AutoSdkClient.boundBinder = bound
                AutoSdkClient.boundPackage = boundPackage
            }
            latch.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            synchronized(AutoSdkClient.lock) {
                if (AutoSdkClient.boundConnection !== this) return
                AutoSdkClient.boundBinder = null
                AutoSdkClient.boundPackage = null
            }
            latch.countDown()
        }
    }

    class OneShotConnection(
        private val target: Ref.ObjectRef<TrackInfo?>,
        private val latch: CountDownLatch,
    ) : AutoSdkConnection() {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The track is read before the latch is released, so the waiter finds target already
            // set. A null service stores null.
            target.element = if (service != null) AutoSdkClient.readTrack(service) else null
            latch.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            latch.countDown()
        }
    }
}
