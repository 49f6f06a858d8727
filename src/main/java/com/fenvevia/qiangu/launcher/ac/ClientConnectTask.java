/*
 * Runnable wrapping connection work for one client so it can be scheduled: kind 0 calls
 * connectAsync on the client, and any other value runs AcCoreServiceClient.runConnectLoop for it.
 */
package com.fenvevia.qiangu.launcher.ac;

public final class ClientConnectTask implements Runnable {
    public final int kind;
    public final AcCoreServiceClient client;

    public ClientConnectTask(final AcCoreServiceClient client, final int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.client.connectAsync();
                return;
            case 1:
            default:
                AcCoreServiceClient.runConnectLoop(this.client);
        }
    }
}
