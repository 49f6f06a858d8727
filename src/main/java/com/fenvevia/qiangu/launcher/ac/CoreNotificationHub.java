/*
 * Routes two kinds of notification to launcher listeners. Core pushes and connection changes are
 * kept in the client singleton's own listener list, so the overloads taking the client's Listener
 * only delegate to it. In-app events such as screen-on live in a local list that dispatchHubEvent
 * fans out synchronously on the caller's thread.
 */
package com.fenvevia.qiangu.launcher.ac;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 启动器侧通知总线：Core 推送与连接状态经 {@link AcCoreServiceClient#addNotificationListener}
 * 转给 {@link AcCoreServiceClient.Listener}；不走 Core 的应用内事件（如亮屏）发给 {@link Listener}。
 */
public final class CoreNotificationHub {

    /** 亮屏事件。 */
    public static final String EVENT_SCREEN_ON = "screenOn";

    /** 应用内事件监听。 */
    public interface Listener {
        void onHubEvent(String event, Map<String, Object> params);
    }

    /**
     * Copy-on-write, so dispatch can iterate while a listener adds or removes itself mid-callback;
     * addIfAbsent keeps a listener from being registered twice.
     */
    private static final CopyOnWriteArrayList<Listener> hubListeners = new CopyOnWriteArrayList<>();

    private CoreNotificationHub() {}

    public static void addListener(AcCoreServiceClient.Listener listener) {
        AcCoreServiceClient.getInstance().addNotificationListener(listener);
    }

    public static void removeListener(AcCoreServiceClient.Listener listener) {
        AcCoreServiceClient.getInstance().removeNotificationListener(listener);
    }

    public static void addListener(Listener listener) {
        if (listener != null) hubListeners.addIfAbsent(listener);
    }

    public static void removeListener(Listener listener) {
        if (listener != null) hubListeners.remove(listener);
    }

    /** 把当前连接状态告诉一个监听。 */
    public static void notifyListener(AcCoreServiceClient.Listener listener) {
        listener.onConnectionChanged(AcCoreServiceClient.getInstance().isConnected());
    }

    /** 发一条应用内事件给全部 {@link Listener}。 */
    public static void dispatchHubEvent(String event, Map<String, Object> params) {
        // A null map becomes an empty one, so listeners never receive null params.
        Map<String, Object> p = params != null ? params : Collections.<String, Object>emptyMap();
        for (Listener l : hubListeners) {
            l.onHubEvent(event, p);
        }
    }
}
