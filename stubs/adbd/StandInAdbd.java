/*
 * Stand-in for the head unit's own adbd (the device daemon on 127.0.0.1:5555), for running the
 * project's code under Robolectric. It speaks just enough of the ADB wire protocol for a client's
 * connect and "shell,v2,raw:" streams (it takes every host without asking for a key, as adbd does
 * with auth off). Of shell commands it knows only "true" and the start of the vehicle core:
 * `app_process ... com.fenvevia.qiangu.launcher.ac.AcCoreService <pkg> [--mirror]` runs that
 * class's startShellCore/startMirror in this process with the app context, as app_process would
 * in its own; any other command answers "not found" (exit 127).
 */
package adbd;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class StandInAdbd {

    public static final int PORT = 5555;
    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    private static final String CORE_CLASS = "com.fenvevia.qiangu.launcher.ac.AcCoreService";

    private static ServerSocket server;
    /** The hosts' connections; adbd going down ends them. */
    private static final java.util.Set<Socket> connections = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static Context appContext;

    private StandInAdbd() {}

    /**
     * Listens on 127.0.0.1:{@link #PORT}; a second call only updates the context. While another
     * process (a parallel test run) holds the port, it waits up to five minutes for it.
     */
    public static synchronized void start(Context context) throws IOException {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (server != null) return;
        for (int tries = 0; server == null; tries++) {
            try {
                server = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
            } catch (java.net.BindException busy) {
                if (tries >= 3000) throw busy;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    throw busy;
                }
            }
        }
        daemon("adbd", () -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    connections.add(s);
                    daemon("adbd-conn", () -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public static synchronized void stop() throws IOException {
        if (server != null) server.close();
        server = null;
    }

    /** adbd going down: it stops listening and ends its hosts' connections. */
    public static synchronized void shutDown() throws IOException {
        stop();
        for (Socket s : connections) s.close();
        connections.clear();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s) {
        int nextId = 1;
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[24];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (command == CNXN) {
                    send(out, CNXN, 0x01000000, 256 * 1024, "device::ro.product.name=standin;features=shell_v2\0".getBytes(StandardCharsets.UTF_8));
                } else if (command == OPEN) {
                    int localId = nextId++;
                    String destination = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                    send(out, OKAY, localId, arg0, new byte[0]);
                    String cmd = destination.substring(destination.indexOf(':') + 1);
                    ByteArrayOutputStream packets = new ByteArrayOutputStream();
                    int exit = shell(cmd, packets);
                    packets.write(3);
                    packets.write(new byte[] {1, 0, 0, 0, (byte) exit});
                    send(out, WRTE, localId, arg0, packets.toByteArray());
                    send(out, CLSE, localId, arg0, new byte[0]);
                }
                // OKAY, WRTE and CLSE from the host need no answer here.
            }
        } catch (IOException ignored) {
        }
    }

    /** Runs one shell command; writes shell-v2 stdout/stderr packets and returns the exit code. */
    private static int shell(String cmd, ByteArrayOutputStream packets) throws IOException {
        String c = cmd.trim();
        if (c.equals("true")) return 0;
        if (c.contains("app_process") && c.contains(CORE_CLASS)) {
            boolean mirror = c.contains("--mirror");
            daemon("app_process", () -> {
                try {
                    Class.forName(CORE_CLASS).getMethod(mirror ? "startMirror" : "startShellCore", Context.class)
                            .invoke(null, appContext);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            return 0;
        }
        byte[] err = ("/system/bin/sh: " + c.split("\\s+")[0] + ": not found\n").getBytes(StandardCharsets.UTF_8);
        packets.write(2);
        packets.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(err.length).array());
        packets.write(err);
        return 127;
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int check = 0;
        for (byte b : data) check += b & 0xff;
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(check).putInt(~command);
        out.write(h.array());
        out.write(data);
        out.flush();
    }
}
