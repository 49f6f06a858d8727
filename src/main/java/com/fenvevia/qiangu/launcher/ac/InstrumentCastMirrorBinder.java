/*
 * Both ends of a binder channel for a mirror session described by a display id, source size,
 * offsets, layer stack and a Surface: the static helpers marshal start, stop, inject-motion and
 * version calls into transactions on a remote binder, and an instance serves those transactions by
 * passing them to InstrumentCastMirrorCore. Client and server must agree on the interface token,
 * the transaction codes and the exact order of every value written and read. Each incoming call
 * passes a uid check first, using an app uid and version code cached in static volatile fields
 * that resolveAppUid and currentAppVersion fill through the package manager.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastMirrorCore;

final class InstrumentCastMirrorBinder extends Binder {

    private static final String TAG = "InstCastMirrorB";
    private static final String PKG = "com.fenvevia.qiangu.launcher";

    /**
     * -1 means unknown; only positive uids are stored, so a failed lookup never replaces a known
     * uid.
     */
    private static volatile int appUid = -1;
    /**
     * -1 until a positive version is seen; once set, currentAppVersion returns it without asking
     * the package manager again, and transaction 4 replies with it.
     */
    private static volatile int appVersionCode = -1;

    public static void rememberAppUid(final int uid) {
        if (uid > 0) {
            appUid = uid;
        }
    }

    public static void rememberAppVersion(final int version) {
        if (version > 0) {
            appVersionCode = version;
        }
    }

    /**
     * Caches the version first, even when the uid lookup below then fails; a null context or any
     * lookup error yields -1 and leaves the cached uid unchanged.
     */
    public static int resolveAppUid(final Context appCtx) {
        rememberAppVersion(currentAppVersion(appCtx));
        if (appCtx == null) return -1;
        try {
            int uid = appCtx.getPackageManager().getPackageUid(PKG, 0);
            rememberAppUid(uid);
            return uid;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * The cached value wins, so a null context still yields the version once one has been stored;
     * without a cache, a null context or lookup error gives -1.
     */
    public static int currentAppVersion(final Context appCtx) {
        if (appVersionCode > 0) {
            return appVersionCode;
        }
        if (appCtx == null) return -1;
        try {
            int version = appCtx.getPackageManager().getPackageInfo(PKG, 0).versionCode;
            rememberAppVersion(version);
            return version;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Checks in order this process's uid, the system uid, then the cached app uid; for example uid
     * 10123 from elsewhere passes only if appUid was stored as 10123.
     */
    static boolean isAllowedCaller(final int uid) {
        final int self = Process.myUid();
        if (uid == self) return true;
        if (uid == Process.SYSTEM_UID) return true;
        // Until the app uid is known, only this process and the system are accepted.
        final int bound = appUid;
        return bound > 0 && uid == bound;
    }

    /**
     * Returns missing when there is no remote or it does not handle code 1, fail when the surface
     * is null or invalid or the server reports failure, and ok with the values the server actually
     * used; an exception the server wrote, such as the SecurityException for a refused uid, is
     * rethrown by readException.
     */
    public static AcCoreServiceBinder.InstCastMirrorRemote startRemote(final IBinder remote,
            final int displayId, final int srcW, final int srcH,
            final int offX, final int offY, final int layerStack, final Surface surface,
            final IBinder stopToken)
            throws RemoteException {
        if (remote == null) {
            return AcCoreServiceBinder.InstCastMirrorRemote.missing("\u6ca1\u6709\u901a\u9053");
        }
        if (surface == null || !surface.isValid()) {
            return AcCoreServiceBinder.InstCastMirrorRemote.fail("\u753b\u5e03\u65e0\u6548");
        }
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.fenvevia.qiangu.launcher.ac.IInstCastMirror");
            // The order srcW, srcH, offX, displayId, offY, layerStack, surface, stopToken must
            // match the reads in onTransact code 1; swapping two int writes would silently
            // exchange their meaning on the server.
            data.writeInt(srcW);
            data.writeInt(srcH);
            data.writeInt(offX);
            data.writeInt(displayId);
            data.writeInt(offY);
            data.writeInt(layerStack);
            data.writeParcelable(surface, 0);
            data.writeStrongBinder(stopToken);
            if (!remote.transact(1, data, reply, 0)) {
                return AcCoreServiceBinder.InstCastMirrorRemote.missing(
                        "\u901a\u9053\u4e0d\u8ba4\u7167\u5c4f\u547d\u4ee4");
            }
            reply.readException();
            final boolean ok = reply.readInt() == 1;
            final int actualDisplayId = reply.readInt();
            final int actualSrcW = reply.readInt();
            final int actualSrcH = reply.readInt();
            final int actualOffX = reply.readInt();
            final int actualOffY = reply.readInt();
            // The layer stack and error string are read only if bytes remain, so a reply that ends
            // after the offsets still parses, with layer stack 0 and an empty error.
            final int actualLayerStack = reply.dataAvail() > 0 ? reply.readInt() : 0;
            String err = "";
            if (reply.dataAvail() > 0) {
                final String read = reply.readString();
                if (read != null) {
                    err = read;
                }
            }
            return ok
                    ? AcCoreServiceBinder.InstCastMirrorRemote.ok(actualDisplayId, actualSrcW, actualSrcH,
                    actualOffX, actualOffY, actualLayerStack, err)
                    : AcCoreServiceBinder.InstCastMirrorRemote.fail(err);
        } finally {
            // Both parcels are recycled on every path, including the early return and any thrown
            // exception.
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Returns -1 for no remote or an unhandled code, otherwise 1 when the server replied nonzero
     * and 0 for zero; the server in this class always writes 1.
     */
    public static int stopRemote(final IBinder remote)
            throws RemoteException {
        if (remote == null) return -1;
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.fenvevia.qiangu.launcher.ac.IInstCastMirror");
            if (!remote.transact(2, data, reply, 0)) return -1;
            reply.readException();
            return reply.readInt() != 0 ? 1 : 0;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Unlike the other helpers, every failure, a dead binder seen by pingBinder or any thrown
     * exception, is folded into -1 instead of being thrown.
     */
    public static int versionOf(final IBinder remote) {
        if (remote == null || !remote.pingBinder()) return -1;
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.fenvevia.qiangu.launcher.ac.IInstCastMirror");
            if (!remote.transact(4, data, reply, 0)) return -1;
            reply.readException();
            return reply.readInt();
        } catch (final Throwable ignored) {
            return -1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * One-way call with no reply parcel, so it returns without waiting and the caller learns
     * nothing of the outcome; a null remote or event is silently dropped.
     */
    public static void injectRemote(final IBinder remote, final MotionEvent ev)
            throws RemoteException {
        if (remote == null || ev == null) return;
        final Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.fenvevia.qiangu.launcher.ac.IInstCastMirror");
            data.writeParcelable(ev, 0);
            remote.transact(3, data, null,
                    IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    public InstrumentCastMirrorBinder() {
        // Registering the descriptor with a null owner makes queryLocalInterface return null, so
        // callers in this process also go through transact and the uid check.
        attachInterface(null, "com.fenvevia.qiangu.launcher.ac.IInstCastMirror");
    }

    // Transaction codes: 1 start, 2 stop, 3 inject motion (one-way), 4 version.
    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
            throws RemoteException {
        // A caller sending a different interface token is rejected by enforceInterface before any
        // field is read.
        data.enforceInterface("com.fenvevia.qiangu.launcher.ac.IInstCastMirror");
        final int caller = Binder.getCallingUid();
        // A refused caller gets a SecurityException written into the reply and true is returned,
        // so a two-way client sees that exception from readException rather than an unhandled
        // code.
        if (!isAllowedCaller(caller)) {
            Log.w(TAG, "\u62d2\u6536\u8d34\u5c4f\u547d\u4ee4 uid=" + caller + " code=" + code);
            if (reply != null) {
                reply.writeException(new SecurityException("caller not permitted"));
            }
            return true;
        }
        if (code == 1) {
            final int srcW = data.readInt();
            final int srcH = data.readInt();
            final int offX = data.readInt();
            final int displayId = data.readInt();
            final int offY = data.readInt();
            final int layerStack = data.readInt();
            final Surface surface = data.readParcelable(Surface.class.getClassLoader());
            // The stop token is optional on the wire; a sender that leaves it out is served with
            // null.
            final IBinder stopToken = data.dataAvail() > 0 ? data.readStrongBinder() : null;
            final InstrumentCastMirrorCore.StartResult result;
            try {
                result = InstrumentCastMirrorCore.start(
                        displayId, srcW, srcH, offX, offY, layerStack, surface, stopToken);
            } finally {
                // The received Surface is released here whether start returns or throws, so
                // anything the core needs from this object must be taken during the call.
                if (surface != null) {
                    try {
                        surface.release();
                    } catch (final Throwable ignored) {
                    }
                }
            }
            if (reply != null) {
                reply.writeNoException();
                // A null result is reported as failure with every int 0 and an empty error,
                // keeping the reply layout the same as for success.
                reply.writeInt(result != null && result.ok ? 1 : 0);
                reply.writeInt(result != null ? result.displayId : 0);
                reply.writeInt(result != null ? result.srcW : 0);
                reply.writeInt(result != null ? result.srcH : 0);
                reply.writeInt(result != null ? result.offX : 0);
                reply.writeInt(result != null ? result.offY : 0);
                reply.writeInt(result != null ? result.layerStack : 0);
                reply.writeString(result != null && result.err != null ? result.err : "");
            }
            return true;
        }
        if (code == 2) {
            InstrumentCastMirrorCore.stop();
            if (reply != null) {
                reply.writeNoException();
                // Stop always answers 1; nothing from the core's stop is reported back.
                reply.writeInt(1);
            }
            return true;
        }
        if (code == 3) {
            // One-way code: nothing is written to the reply, and the event is recycled after
            // injection even if injectMotion throws.
            final MotionEvent ev = data.readParcelable(MotionEvent.class.getClassLoader());
            try {
                InstrumentCastMirrorCore.injectMotion(ev);
            } finally {
                if (ev != null) {
                    ev.recycle();
                }
            }
            return true;
        }
        if (code == 4) {
            if (reply != null) {
                reply.writeNoException();
                // Replies with the cached version, which stays -1 until this process has stored a
                // positive one.
                reply.writeInt(appVersionCode);
            }
            return true;
        }
        // Any other code falls to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
