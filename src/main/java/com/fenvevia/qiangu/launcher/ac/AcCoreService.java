/*
 * Runs the vehicle core: one handler per car-control module, with requests from the launcher
 * arriving through AcCoreServiceBinder as a domain, an action and a JSON payload, and module
 * pushes going back to registered callbacks as notification envelopes. start() creates the binder
 * and publishes it, then starts a single worker thread that runs the event relay.
 * initServiceModule builds the modules one by one on the instance's shared fields and releases
 * modulesLatch when it finishes. Until then, ready() makes a request for a module that does not
 * exist yet wait up to eight seconds. The same class can also be hosted outside a Service, through
 * main(), as a core or as a mirror process.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.fenvevia.qiangu.launcher.audio.AudioCoreHandler;
import com.fenvevia.qiangu.launcher.audio.AudioIpc;
import com.fenvevia.qiangu.launcher.avh.AvhCoreHandler;
import com.fenvevia.qiangu.launcher.avh.AvhCoreNotifications;
import com.fenvevia.qiangu.launcher.avh.AvhIpc;
import com.fenvevia.qiangu.launcher.battprobe.BatteryProbeCoreHandler;
import com.fenvevia.qiangu.launcher.battprobe.BatteryProbeIpc;
import com.fenvevia.qiangu.launcher.bodywindow.BodyWindowCoreHandler;
import com.fenvevia.qiangu.launcher.bodywindow.BodyWindowIpc;
import com.fenvevia.qiangu.launcher.charging.ChargingCoreHandler;
import com.fenvevia.qiangu.launcher.charging.ChargingCoreNotifications;
import com.fenvevia.qiangu.launcher.charging.ChargingIpc;
import com.fenvevia.qiangu.launcher.gearbox.GearboxCoreHandler;
import com.fenvevia.qiangu.launcher.gearbox.GearboxCoreNotifications;
import com.fenvevia.qiangu.launcher.gearbox.GearboxIpc;
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastCoreHandler;
import com.fenvevia.qiangu.launcher.journey.JourneyStatsCoreHandler;
import com.fenvevia.qiangu.launcher.journey.JourneyStatsCoreNotifications;
import com.fenvevia.qiangu.launcher.journey.JourneyStatsIpc;
import com.fenvevia.qiangu.launcher.light.LightCoreHandler;
import com.fenvevia.qiangu.launcher.light.LightCoreNotifications;
import com.fenvevia.qiangu.launcher.light.LightIpc;
import com.fenvevia.qiangu.launcher.multimedia.MultimediaCoreHandler;
import com.fenvevia.qiangu.launcher.multimedia.MultimediaCoreNotifications;
import com.fenvevia.qiangu.launcher.multimedia.MultimediaIpc;
import com.fenvevia.qiangu.launcher.padrotation.PadRotationCoreHandler;
import com.fenvevia.qiangu.launcher.padrotation.PadRotationIpc;
import com.fenvevia.qiangu.launcher.pm2p5.Pm2p5CoreHandler;
import com.fenvevia.qiangu.launcher.pm2p5.Pm2p5CoreNotifications;
import com.fenvevia.qiangu.launcher.pm2p5.Pm2p5Ipc;
import com.fenvevia.qiangu.launcher.rentadex.RentaDexCoreHandler;
import com.fenvevia.qiangu.launcher.rentadex.RentaDexCoreNotifications;
import com.fenvevia.qiangu.launcher.rentadex.RentaDexIpc;
import com.fenvevia.qiangu.launcher.setting.SeatVentCoreHandler;
import com.fenvevia.qiangu.launcher.setting.SeatVentCoreNotifications;
import com.fenvevia.qiangu.launcher.setting.SettingIpc;
import com.fenvevia.qiangu.launcher.setting.SocCoreHandler;
import com.fenvevia.qiangu.launcher.setting.SocCoreNotifications;
import com.fenvevia.qiangu.launcher.setting.SocIpc;
import com.fenvevia.qiangu.launcher.slope.SlopeCoreHandler;
import com.fenvevia.qiangu.launcher.slope.SlopeCoreNotifications;
import com.fenvevia.qiangu.launcher.slope.SlopeIpc;
import com.fenvevia.qiangu.launcher.tyre.TyreCoreHandler;
import com.fenvevia.qiangu.launcher.tyre.TyreCoreNotifications;
import com.fenvevia.qiangu.launcher.tyre.TyreIpc;

import app.rentalor.EngineStatusReporter;
import app.rentalor.EngineUpdateHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 车辆 Core：每个车控模块一个 {@code *CoreHandler}，经 {@link AcCoreServiceBinder} 应答启动器的请求，
 * 并把各模块的推送以 {@code {"type":"notification","event","data"}} 发回已注册的回调。
 *
 * <p>两种宿主：作为本应用的 Service（{@link #getInstance()} 指向它），或作为 shell 权限的独立进程
 * （{@link #main(String[])}，由 {@link AcCoreServiceLauncher} 经本机 ADB 拉起）。后者把 Binder
 * 挂到 ServiceManager 的 {@code qiangu.core.api}，并发 {@code CORE_READY} 广播送出 Binder。
 */
public class AcCoreService extends Service implements AcCoreServiceBinder.CommandDispatcher {

    private static final String TAG = "AcCoreService";

    public static final String ACTION_CORE_READY = "com.fenvevia.qiangu.launcher.CORE_READY";
    public static final String EXTRA_CORE = "core";
    /**
     * Broadcast action for the mirror process; it carries the mirror binder under EXTRA_MIRROR,
     * the same way CORE_READY carries the core binder.
     */
    public static final String ACTION_MIRROR_READY = "com.fenvevia.qiangu.launcher.MIRROR_READY";
    public static final String EXTRA_MIRROR = "mirror";
    private static final String MIRROR_SERVICE_NAME = "qiangu.core.mirror";
    public static final String PACKAGE_NAME = "com.fenvevia.qiangu.launcher";

    /** 小窗拉起通道版本（v9 挪栈流程），心跳里以 pipLaunch 报给启动器。 */
    private static final int PIP_LAUNCH_VERSION = 9;
    /**
     * Upper bound of the kind loop in initServiceModule: kinds 0 to 15 are each handed to a
     * ModuleStarterTask in turn.
     */
    private static final int MODULE_COUNT = 16;
    /**
     * Number of HeartbeatEnricherTask kinds that heartbeat() runs, 0 to 16, each inside its own
     * try.
     */
    private static final int HEARTBEAT_STEPS = 17;
    /** 模块尚在初始化时，请求最多等待的毫秒数。 */
    private static final long MODULE_WAIT_MS = 8_000L;

    /** 模块启动器。 */
    public interface ModuleInit {
        /**
         * Body of one module step inside runModule; any Throwable it throws is caught and logged,
         * and does not stop the sequence.
         */
        void run();
    }

    /** 心跳补充步骤。 */
    public interface HeartbeatEnricher {
        void run() throws JSONException;
    }

    /** 本进程内以 Service 运行的实例。 */
    private static volatile AcCoreService instance;
    /**
     * Never started, so running is false and binder is null; getInstance hands it out instead of
     * null, and callers only need to check isRunning().
     */
    private static final AcCoreService IDLE = new AcCoreService();

    /**
     * Set true by start() before the binder is published, and false by stop(); initServiceModule
     * checks it between modules so a stopped core builds no more modules.
     */
    private volatile boolean running;
    private volatile AcCoreServiceBinder binder;
    private volatile Context appContext;
    /**
     * Single thread, created in start(), that runs relay.run(); stop() interrupts it with
     * shutdownNow.
     */
    private ExecutorService worker;
    /**
     * Count of one, released only after every module kind has been tried, which wakes all requests
     * waiting in ready().
     */
    private final CountDownLatch modulesLatch = new CountDownLatch(1);
    /**
     * Every init line since start, guarded by its own monitor because logInit and heartbeat() can
     * run on different threads.
     */
    private final StringBuilder initLog = new StringBuilder();
    private volatile boolean modulesDone;
    /**
     * Label of the module being built, or "" when none; beginModule overwrites it for each module
     * and initServiceModule clears it at the end.
     */
    private volatile String moduleIniting = "";
    private final AcEventRelay relay = new AcEventRelay(this, 0);

    /**
     * Each handler stays null until its module step has run to the end, because the field is
     * assigned as the last statement of the step; volatile, because the init thread writes these
     * fields and binder threads read them.
     */
    private volatile AcCoreHandler acHandler;
    private volatile AvhCoreHandler avhHandler;
    private volatile BatteryProbeCoreHandler batteryProbeHandler;
    private volatile BodyWindowCoreHandler bodyWindowHandler;
    private volatile RentaDexCoreHandler rentaDexHandler;
    private volatile ChargingCoreHandler chargingHandler;
    private volatile GearboxCoreHandler gearboxHandler;
    private volatile JourneyStatsCoreHandler journeyHandler;
    private volatile AudioCoreHandler audioHandler;
    private volatile MultimediaCoreHandler multimediaHandler;
    private volatile InstrumentCastCoreHandler instrumentCastHandler;
    private volatile PadRotationCoreHandler padRotationHandler;
    private volatile LightCoreHandler lightHandler;
    private volatile Pm2p5CoreHandler pm2p5Handler;
    private volatile SeatVentCoreHandler seatVentHandler;
    private volatile SocCoreHandler socHandler;
    private volatile SlopeCoreHandler slopeHandler;
    private volatile TyreCoreHandler tyreHandler;
    private volatile EngineStatusReporter engineReporter;

    /** 本进程的 Service 实例；未运行时返回一个空闲实例（{@link #isRunning()} 为 false）。 */
    public static AcCoreService getInstance() {
        // Read once into a local so the null check and the return see the same value even if
        // onDestroy clears the field in between.
        AcCoreService s = instance;
        return s != null ? s : IDLE;
    }

    public boolean isRunning() {
        return running;
    }

    /** 本端 Binder（未运行为 null），供客户端排除本进程 Binder。 */
    public IBinder peekLocalBinder() {
        return binder;
    }

    // —— Service 宿主 ——

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before start() so that runDeferred can find this instance as soon as the core is up.
        instance = this;
        start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after its process is killed; the core itself is
        // started in onCreate, not here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    // —— shell 进程宿主 ——

    /**
     * shell Core 入口：{@code app_process} 以 shell 身份运行本类。args[0] 可给包名。
     * 没有 Looper 的进程里准备主 Looper 并常驻。
     */
    public static void main(String[] args) {
        // A process started through app_process may have no main Looper; in that case one is
        // prepared here and later run.
        boolean ownLooper = false;
        if (Looper.getMainLooper() == null) {
            Looper.prepareMainLooper();
            ownLooper = true;
        }
        // The first argument names the package whose context hosts the core, and a missing or
        // empty argument falls back to PACKAGE_NAME.
        String pkg = args != null && args.length > 0 && args[0] != null && !args[0].isEmpty()
                ? args[0] : PACKAGE_NAME;
        Context ctx = shellContext(pkg);
        if (ctx == null) {
            Log.e(TAG, "shell core: no context for " + pkg);
            return;
        }
        // A second argument of "--mirror" starts only the mirror binder instead of the full core.
        boolean mirror = args != null && args.length > 1 && "--mirror".equals(args[1]);
        if (mirror) {
            startMirror(ctx);
        } else {
            startShellCore(ctx);
        }
        // Looper.loop() blocks for good, which keeps a standalone process alive after main's setup
        // returns; when the Looper already existed, its owner runs it.
        if (ownLooper) {
            Looper.loop();
        }
    }

    /** 起一个独立宿主的 Core（不占 {@link #getInstance()}），挂名并广播 Binder。 */
    public static AcCoreService startShellCore(Context context) {
        // A separate instance, so the static instance field and getInstance() stay untouched;
        // start() publishes and announces it like the Service-hosted core.
        AcCoreService core = new AcCoreService();
        core.start(context);
        return core;
    }

    /** 照屏进程：挂名 {@code qiangu.core.mirror} 并发 MIRROR_READY 广播送出 Binder。 */
    public static IBinder startMirror(Context context) {
        InstrumentCastMirrorBinder.resolveAppUid(context);
        InstrumentCastMirrorBinder mirror = new InstrumentCastMirrorBinder();
        // The broadcast below is sent even when publishing fails, so the app can still receive the
        // binder through the intent.
        boolean published = AcCoreServiceBinder.publishToServiceManager(mirror, MIRROR_SERVICE_NAME);
        try {
            Intent intent = new Intent(ACTION_MIRROR_READY);
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_MIRROR, new AcCoreBinderParcelable(mirror));
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            Log.w(TAG, "MIRROR_READY broadcast failed: " + t.getMessage());
        }
        Log.i(TAG, "mirror up pid=" + Process.myPid() + " sm=" + published);
        return mirror;
    }

    /**
     * Reaches the hidden ActivityThread by reflection to get the system context, and calls
     * systemMain to create a thread when none exists yet, as in a bare app_process.
     */
    private static Context shellContext(String pkg) {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thread = at.getMethod("currentActivityThread").invoke(null);
            if (thread == null) {
                thread = at.getMethod("systemMain").invoke(null);
            }
            Context system = (Context) at.getMethod("getSystemContext").invoke(thread);
            // CONTEXT_INCLUDE_CODE makes the context able to load the package's classes, and
            // CONTEXT_IGNORE_SECURITY allows this from a process with another uid; any failure
            // gives null, and main then logs and returns.
            return system.createPackageContext(pkg,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (Throwable t) {
            Log.e(TAG, "shellContext failed: " + t.getMessage(), t);
            return null;
        }
    }

    // —— 启停 ——

    private synchronized void start(Context context) {
        // Synchronized with stop() and a no-op while running, so a second start from
        // runWithContext or onCreate does not create a second binder or worker.
        if (running) return;
        Context app = context.getApplicationContext();
        // getApplicationContext() can be null on a context built by shellContext, so the given
        // context is used instead.
        appContext = app != null ? app : context;
        // The binder checks callers against the app's uid from its first transaction on.
        InstrumentCastMirrorBinder.resolveAppUid(appContext);
        // The binder exists before running is set and before it is published, so the first
        // incoming transaction already finds a binder bound to this dispatcher.
        binder = new AcCoreServiceBinder(this);
        worker = Executors.newSingleThreadExecutor(new AcThreadFactory(0));
        running = true;
        boolean published = AcCoreServiceBinder.publishToServiceManager(binder);
        // Sent after publishing, so a client that receives CORE_READY can also find the core under
        // its ServiceManager name when publishing succeeded.
        announceReady();
        Log.i(TAG, "core up pid=" + Process.myPid() + " uid=" + Process.myUid() + " sm=" + published);
        worker.execute(() -> relay.run());
    }

    private synchronized void stop() {
        if (!running) return;
        running = false;
        // Callbacks are cleared first, so modules that are released below push nothing to clients.
        AcCoreServiceBinder b = binder;
        if (b != null) b.clearCallbacks();
        if (worker != null) worker.shutdownNow();
        if (acHandler != null) acHandler.release();
        if (avhHandler != null) avhHandler.release();
        if (bodyWindowHandler != null) bodyWindowHandler.release();
        if (rentaDexHandler != null) rentaDexHandler.release();
        if (chargingHandler != null) chargingHandler.release();
        if (gearboxHandler != null) gearboxHandler.release();
        if (journeyHandler != null) journeyHandler.release();
        if (audioHandler != null) audioHandler.release();
        if (multimediaHandler != null) multimediaHandler.release();
        if (lightHandler != null) lightHandler.release();
        if (pm2p5Handler != null) pm2p5Handler.release();
        if (seatVentHandler != null) seatVentHandler.release();
        if (slopeHandler != null) slopeHandler.release();
        if (engineReporter != null) engineReporter.release();
        if (tyreHandler != null) tyreHandler.release();
        // With binder null, broadcastEvent drops events, peekLocalBinder and onBind return null,
        // and the heartbeat reports zero callbacks.
        binder = null;
    }

    /** {@link ServiceCommandTask} kind 0: starts the core on the given context. */
    static void runWithContext(AcCoreService service, Context context) {
        // Goes through start(), so a core that is already running is left unchanged.
        service.start(context);
    }

    /** {@link AcStartupRunnable}: sends CORE_READY again for the core running in this process. */
    static void runDeferred() {
        AcCoreService s = instance;
        // Only the Service-hosted instance is re-announced; shell cores started through
        // startShellCore are not stored in instance.
        if (s != null && s.running) s.announceReady();
    }

    /** 发 CORE_READY 广播，附带本端 Binder。 */
    private void announceReady() {
        // A failure to send is only logged, and the core keeps running; clients can still reach it
        // by its ServiceManager name when publishing succeeded.
        try {
            Intent intent = new Intent(ACTION_CORE_READY);
            intent.setPackage(appContext.getPackageName());
            intent.putExtra(EXTRA_CORE, new AcCoreBinderParcelable(binder));
            appContext.sendBroadcast(intent);
        } catch (Throwable t) {
            Log.w(TAG, "CORE_READY broadcast failed: " + t.getMessage());
        }
    }

    // —— 模块初始化 ——

    /** 依次初始化全部模块，逐条推 vehicleModuleInit，最后标记完成。 */
    static void initServiceModule(AcCoreService service) {
        Context ctx = service.appContext;
        for (int kind = 0; kind < MODULE_COUNT; kind++) {
            // Checked before each module, so stop() halts the sequence at the next module
            // boundary; in that case modulesDone stays false and the latch is not released.
            if (!service.running) return;
            new ModuleStarterTask(service, ctx, kind).run();
        }
        // Set before countDown(), so a request woken by the latch sees modulesDone true and does
        // not wait again.
        service.modulesDone = true;
        service.moduleIniting = "";
        service.modulesLatch.countDown();
        service.logInit("帮手齐了");
    }

    private void beginModule(String label) {
        moduleIniting = label;
    }

    /**
     * Failures are logged with their stack trace and also reported to clients as an init line;
     * moduleIniting is left for the next beginModule or the final reset to replace.
     */
    private void endModule(String label, Throwable error) {
        if (error != null) {
            Log.w(TAG, "module " + label + " init failed", error);
            logInit(label + " 没起来: " + error.getMessage());
        } else {
            logInit(label + " 好了");
        }
    }

    /**
     * Each line is kept for heartbeats, logged, and pushed as a vehicleModuleInit event carrying
     * the current done flag and module label; while binder is null the push is dropped and only
     * the log remains.
     */
    private void logInit(String line) {
        synchronized (initLog) {
            if (initLog.length() > 0) initLog.append('\n');
            initLog.append(line);
        }
        Log.i(TAG, line);
        try {
            JSONObject d = new JSONObject();
            d.put(AvhIpc.KEY_INIT_LINE, line);
            d.put(AvhIpc.KEY_MODULES_DONE, modulesDone);
            d.put(AvhIpc.KEY_MODULE_INITING, moduleIniting);
            broadcastEvent("vehicleModuleInit", d);
        } catch (JSONException ignored) {
        }
    }

    /** {@link AcStateReader} as a module step that needs only the context: the app's uid and version, which the mirror binder checks callers against. */
    static void initContextModule(Context context) {
        InstrumentCastMirrorBinder.resolveAppUid(context);
    }

    /**
     * Throwable is caught, not only Exception, so even an Error in one module's setup leaves the
     * other modules to be built.
     */
    private static void runModule(AcCoreService s, String label, ModuleInit init) {
        s.beginModule(label);
        Throwable error = null;
        try {
            init.run();
        } catch (Throwable t) {
            error = t;
        }
        s.endModule(label, error);
    }

    static void initModule0(AcCoreService s, Context ctx) {
        runModule(s, "空调", () -> {
            AcCoreHandler h = new AcCoreHandler();
            // The air-conditioning handler receives the relay in init itself; most other modules
            // are wired to the relay after init through their *CoreNotifications.wirePush.
            h.init(ctx, s.relay);
            s.acHandler = h;
        });
    }

    static void initModule1(AcCoreService s, Context ctx) {
        runModule(s, "自动驻车", () -> {
            AvhCoreHandler h = new AvhCoreHandler();
            h.init(ctx);
            // Wiring happens before the field is set, so a handler is only visible to ready() once
            // its pushes are connected.
            AvhCoreNotifications.wirePush(h, s.relay);
            s.avhHandler = h;
        });
    }

    static void initModule2(AcCoreService s, Context ctx) {
        runModule(s, "电池探针", () -> {
            BatteryProbeCoreHandler h = new BatteryProbeCoreHandler();
            h.init(ctx);
            s.batteryProbeHandler = h;
        });
    }

    static void initModule3(AcCoreService s, Context ctx) {
        runModule(s, "车窗天窗", () -> {
            BodyWindowCoreHandler h = new BodyWindowCoreHandler();
            h.init(ctx);
            s.bodyWindowHandler = h;
        });
    }

    static void initModule4(AcCoreService s, Context ctx) {
        runModule(s, "车门尾门", () -> {
            RentaDexCoreHandler h = new RentaDexCoreHandler();
            h.init(ctx);
            RentaDexCoreNotifications.wirePush(h, s.relay);
            s.rentaDexHandler = h;
        });
    }

    static void initModule5(AcCoreService s, Context ctx) {
        runModule(s, "无线充电", () -> {
            ChargingCoreHandler h = new ChargingCoreHandler();
            h.init(ctx);
            ChargingCoreNotifications.wirePush(h, s.relay);
            s.chargingHandler = h;
        });
    }

    static void initModule6(AcCoreService s, Context ctx) {
        runModule(s, "挡位", () -> {
            GearboxCoreHandler h = new GearboxCoreHandler();
            h.init(ctx);
            GearboxCoreNotifications.wirePush(h, s.relay);
            s.gearboxHandler = h;
        });
    }

    static void initModule7(AcCoreService s, Context ctx) {
        runModule(s, "行程", () -> {
            JourneyStatsCoreHandler h = new JourneyStatsCoreHandler();
            h.init(ctx);
            JourneyStatsCoreNotifications.wirePush(h, s.relay);
            s.journeyHandler = h;
        });
    }

    static void initModule8(AcCoreService s, Context ctx) {
        runModule(s, "音效", () -> {
            AudioCoreHandler h = new AudioCoreHandler();
            h.init(ctx);
            s.audioHandler = h;
        });
    }

    static void initModule9(AcCoreService s, Context ctx) {
        runModule(s, "多媒体", () -> {
            MultimediaCoreHandler h = new MultimediaCoreHandler();
            h.init(ctx);
            MultimediaCoreNotifications.wirePush(h, s.relay);
            s.multimediaHandler = h;
        });
    }

    static void initModule10(AcCoreService s, Context ctx) {
        runModule(s, "仪表投屏", () -> {
            InstrumentCastCoreHandler h = new InstrumentCastCoreHandler();
            h.init(ctx, s.relay);
            s.instrumentCastHandler = h;
            // Pad rotation is built in the same step after the instrument cast; if the cast
            // handler throws, no pad handler is created and both fields stay null.
            PadRotationCoreHandler pad = new PadRotationCoreHandler();
            pad.init(ctx);
            s.padRotationHandler = pad;
        });
    }

    static void initModule11(AcCoreService s, Context ctx) {
        runModule(s, "灯光", () -> {
            LightCoreHandler h = new LightCoreHandler();
            h.init(ctx);
            LightCoreNotifications.wirePush(h, s.relay);
            s.lightHandler = h;
        });
    }

    static void initModule12(AcCoreService s, Context ctx) {
        runModule(s, "PM2.5", () -> {
            Pm2p5CoreHandler h = new Pm2p5CoreHandler();
            h.init(ctx);
            Pm2p5CoreNotifications.wirePush(h, s.relay);
            s.pm2p5Handler = h;
        });
    }

    static void initModule13(AcCoreService s, Context ctx) {
        runModule(s, "座椅", () -> {
            SeatVentCoreHandler h = new SeatVentCoreHandler();
            h.init(ctx);
            SeatVentCoreNotifications.wirePush(h, s.relay);
            s.seatVentHandler = h;
            // SOC 保电依赖无线充电与座椅两个模块
            SocCoreHandler soc = new SocCoreHandler();
            // Reads chargingHandler as it is at this moment, so it is null here when the charging
            // step failed or has not run.
            soc.bind(s.chargingHandler, h);
            SocCoreNotifications.wirePush(soc, s.relay);
            s.socHandler = soc;
        });
    }

    static void initModule14(AcCoreService s, Context ctx) {
        runModule(s, "坡度", () -> {
            SlopeCoreHandler h = new SlopeCoreHandler();
            h.init(ctx);
            SlopeCoreNotifications.wirePush(h, s.relay);
            s.slopeHandler = h;
        });
        // A separate runModule, so a slope failure does not stop the engine reporter, and each
        // gets its own init line.
        runModule(s, "发动机", () -> {
            EngineStatusReporter r = new EngineStatusReporter();
            // The update handler is attached before init, so whatever init sets off already has a
            // handler to send through.
            r.updateHandler = new EngineUpdateHandler(r, s.relay);
            r.init(ctx);
            s.engineReporter = r;
        });
    }

    static void initModule15(AcCoreService s, Context ctx) {
        runModule(s, "胎压", () -> {
            TyreCoreHandler h = new TyreCoreHandler();
            h.init(ctx);
            TyreCoreNotifications.wirePush(h, s.relay);
            s.tyreHandler = h;
        });
    }

    static Thread newServiceThread(Runnable r) {
        Thread t = new Thread(r, "AcCore-Service");
        // A daemon thread does not keep the JVM alive by itself; in a shell process, the main
        // Looper is what does that.
        t.setDaemon(true);
        return t;
    }

    // —— 推送 ——

    /** 把模块事件推给全部已注册的回调。 */
    public void broadcastEvent(String event, JSONObject data) {
        AcCoreServiceBinder b = binder;
        // Events are dropped after stop() and when event is null; data that is null is sent as an
        // empty object.
        if (b == null || event == null) return;
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "notification");
            msg.put("event", event);
            msg.put("data", data != null ? data : new JSONObject());
            b.broadcastNotificationJson(msg.toString());
        } catch (JSONException e) {
            Log.w(TAG, "broadcastEvent " + event + ": " + e.getMessage());
        }
    }

    // —— 请求分发 ——

    @Override
    public String dispatchRequest(int domain, int action, String payloadJson) {
        // A null command means the domain and action pair is unknown; this is reported as a failed
        // reply, not as a thrown exception.
        String command = CoreCmd.nameOf(domain, action);
        JSONObject reply = new JSONObject();
        try {
            // The reply is always JSON: a payload of {"requestId":"7","params":{}} for heartbeat
            // gives {"requestId":"7","success":true,"data":{...}}, and a missing payload counts as
            // {} with no requestId echoed.
            JSONObject env = payloadJson == null || payloadJson.isEmpty()
                    ? new JSONObject() : new JSONObject(payloadJson);
            String requestId = env.optString("requestId", "");
            if (!requestId.isEmpty()) reply.put("requestId", requestId);
            JSONObject params = env.optJSONObject("params");
            if (params == null) params = new JSONObject();
            try {
                if (command == null) {
                    throw new IllegalArgumentException("未知命令: " + domain);
                }
                JSONObject data = handleCommand(command, params);
                reply.put("success", true);
                reply.put("data", data != null ? data : new JSONObject());
            } catch (Throwable t) {
                String msg = t.getMessage();
                reply.put("success", false);
                // When the exception has no message, its simple class name is sent instead, for
                // example "IllegalStateException".
                reply.put("error", msg != null && !msg.isEmpty() ? msg : t.getClass().getSimpleName());
            }
        } catch (JSONException e) {
            // Only a payload that cannot be parsed reaches this point; a failure inside a handler
            // has already been turned into an error reply above.
            return "{\"success\":false,\"error\":\"bad request\"}";
        }
        return reply.toString();
    }

    private JSONObject handleCommand(String command, JSONObject params) throws Exception {
        // Heartbeat is answered before any module lookup, so it never waits on the latch and works
        // during initialisation.
        if ("heartbeat".equals(command)) {
            return heartbeat();
        }
        // Tests run in this order and the first that matches wins; each module handler is reached
        // through ready(), so it may wait for initialisation.
        if (AcIpc.isAcCommand(command)) return ready(acHandler, command).handleCommand(command, params);
        if (AvhIpc.isAvhCommand(command)) return ready(avhHandler, command).handleCommand(command, params);
        if (BatteryProbeIpc.isBatteryProbeCommand(command)) {
            return ready(batteryProbeHandler, command).handleCommand(command, params);
        }
        if (BodyWindowIpc.isBodyWindowCommand(command)) {
            return ready(bodyWindowHandler, command).handleCommand(command, params);
        }
        if (RentaDexIpc.isRentaDexCommand(command)) {
            return ready(rentaDexHandler, command).handleCommand(command, params);
        }
        if (ChargingIpc.isWirelessChargingCommand(command)) {
            return ready(chargingHandler, command).handleCommand(command, params);
        }
        if (GearboxIpc.isGearboxCommand(command)) {
            return ready(gearboxHandler, command).handleCommand(command, params);
        }
        if (JourneyStatsIpc.isJourneyStatsCommand(command)) {
            return ready(journeyHandler, command).handleCommand(command, params);
        }
        if (AudioIpc.isAudioCommand(command)) return ready(audioHandler, command).handleCommand(command, params);
        if (MultimediaIpc.isMultimediaCommand(command)) {
            return ready(multimediaHandler, command).handleCommand(command, params);
        }
        if ("setInstrumentCast".equals(command)) {
            return ready(instrumentCastHandler, command).handleCommand(command, params);
        }
        if (PadRotationIpc.isPadRotationCommand(command)) {
            return ready(padRotationHandler, command).handleCommand(command, params);
        }
        if (LightIpc.isLightCommand(command)) return ready(lightHandler, command).handleCommand(command, params);
        if (Pm2p5Ipc.isPm2p5Command(command)) return ready(pm2p5Handler, command).handleCommand(command, params);
        // Four command families, seat ventilation, seat heating, energy feedback and driving
        // recorder, all go to the seat handler.
        if (SettingIpc.isSeatVentCommand(command) || SettingIpc.isSeatHeatCommand(command)
                || SettingIpc.isEnergyFeedbackCommand(command) || SettingIpc.isDrivingRecorderCommand(command)) {
            return ready(seatVentHandler, command).handleCommand(command, params);
        }
        if (SocIpc.isSocCommand(command)) return ready(socHandler, command).handleCommand(command, params);
        if (SlopeIpc.isSlopeCommand(command)) return ready(slopeHandler, command).handleCommand(command, params);
        if (TyreIpc.isTyreCommand(command)) return ready(tyreHandler, command).handleCommand(command, params);
        // The engine reporter has no handleCommand; its snapshot comes from buildStatusJson(false)
        // and ignores params.
        if ("getEngineSnapshot".equals(command)) return ready(engineReporter, command).buildStatusJson(false);
        // Boot-assist commands use static handling on appContext, need no module and never wait.
        if (BootAssistCoreHandler.isBootAssistCommand(command)) return BootAssistCoreHandler.handleCommand(appContext, command, params);
        throw new IllegalArgumentException("未知命令: " + command);
    }

    /** 模块还在初始化时等它一会儿；等不到则报未就绪。 */
    private <T> T ready(T handler, String command) throws InterruptedException {
        // Waits only while modules are still being built; once every module has been tried, a
        // missing handler fails at once instead of waiting MODULE_WAIT_MS.
        if (handler == null && !modulesDone) {
            modulesLatch.await(MODULE_WAIT_MS, TimeUnit.MILLISECONDS);
        }
        if (handler == null) {
            // The argument was read before the wait, so the field is read again; a module finished
            // during the wait is then used, even when the latch ran out of time.
            handler = currentHandlerFor(command);
        }
        if (handler == null) {
            // For example, "模块未就绪: getX (初始化中: 座椅)" tells the client which module was still being
            // built; an interrupted wait throws InterruptedException, which dispatchRequest turns
            // into an error reply.
            throw new IllegalStateException("模块未就绪: " + command
                    + (moduleIniting.isEmpty() ? "" : " (初始化中: " + moduleIniting + ")"));
        }
        return handler;
    }

    @SuppressWarnings("unchecked")
    private <T> T currentHandlerFor(String command) {
        Object h;
        if (AcIpc.isAcCommand(command)) h = acHandler;
        else if (AvhIpc.isAvhCommand(command)) h = avhHandler;
        else if (BatteryProbeIpc.isBatteryProbeCommand(command)) h = batteryProbeHandler;
        else if (BodyWindowIpc.isBodyWindowCommand(command)) h = bodyWindowHandler;
        else if (RentaDexIpc.isRentaDexCommand(command)) h = rentaDexHandler;
        else if (ChargingIpc.isWirelessChargingCommand(command)) h = chargingHandler;
        else if (GearboxIpc.isGearboxCommand(command)) h = gearboxHandler;
        else if (JourneyStatsIpc.isJourneyStatsCommand(command)) h = journeyHandler;
        else if (AudioIpc.isAudioCommand(command)) h = audioHandler;
        else if (MultimediaIpc.isMultimediaCommand(command)) h = multimediaHandler;
        else if ("setInstrumentCast".equals(command)) h = instrumentCastHandler;
        else if (PadRotationIpc.isPadRotationCommand(command)) h = padRotationHandler;
        else if (LightIpc.isLightCommand(command)) h = lightHandler;
        else if (Pm2p5Ipc.isPm2p5Command(command)) h = pm2p5Handler;
        else if (SocIpc.isSocCommand(command)) h = socHandler;
        else if (SlopeIpc.isSlopeCommand(command)) h = slopeHandler;
        else if (TyreIpc.isTyreCommand(command)) h = tyreHandler;
        else if ("getEngineSnapshot".equals(command)) h = engineReporter;
        else h = seatVentHandler;
        return (T) h;
    }

    // —— 心跳 ——

    private JSONObject heartbeat() throws JSONException {
        JSONObject hb = new JSONObject();
        hb.put("alive", true);
        hb.put("pid", Process.myPid());
        hb.put("uid", Process.myUid());
        hb.put("callbacks", binder != null ? binder.callbackCount() : 0);
        hb.put("pipLaunch", PIP_LAUNCH_VERSION);
        hb.put(AvhIpc.KEY_MODULES_DONE, modulesDone);
        hb.put(AvhIpc.KEY_MODULE_INITING, moduleIniting);
        // Copied under the same lock logInit appends with, so a heartbeat never reads a
        // half-written line.
        synchronized (initLog) {
            hb.put(AvhIpc.KEY_INIT_LOG, initLog.toString());
        }
        for (int kind = 0; kind < HEARTBEAT_STEPS; kind++) {
            try {
                // Each step runs in its own try, so a module whose heartbeat part throws is logged
                // and the other steps still add their fields.
                new HeartbeatEnricherTask(this, hb, kind).run();
            } catch (Throwable t) {
                Log.w(TAG, "heartbeat step " + kind + ": " + t.getMessage());
            }
        }
        return hb;
    }

    static void enrichHeartbeat0(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.acHandler != null) s.acHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat1(AcCoreService s, JSONObject hb) throws JSONException {
        // Written even when the handler is null, so the client can tell a missing AVH module from
        // an empty report.
        hb.put(AvhIpc.KEY_HANDLER, s.avhHandler != null);
        if (s.avhHandler != null) s.avhHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat2(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.batteryProbeHandler != null) s.batteryProbeHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat3(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.bodyWindowHandler != null) s.bodyWindowHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat4(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.rentaDexHandler != null) s.rentaDexHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat5(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.chargingHandler != null) s.chargingHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat6(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.gearboxHandler != null) s.gearboxHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat7(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.journeyHandler != null) s.journeyHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat8(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.audioHandler != null) s.audioHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat9(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.multimediaHandler != null) s.multimediaHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat10(AcCoreService s, JSONObject hb) throws JSONException {
        // The instrument cast adds only a readiness flag and no module fields of its own.
        hb.put("instrumentCastReady", s.instrumentCastHandler != null);
    }

    static void enrichHeartbeat11(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.lightHandler != null) s.lightHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat12(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.pm2p5Handler != null) s.pm2p5Handler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat13(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.seatVentHandler != null) s.seatVentHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat14(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.slopeHandler != null) s.slopeHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat15(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.tyreHandler != null) s.tyreHandler.enrichHeartbeat(hb);
    }

    static void enrichHeartbeat16(AcCoreService s, JSONObject hb) throws JSONException {
        if (s.socHandler != null) s.socHandler.enrichHeartbeat(hb);
    }

    // —— 回调注册 ——

    @Override
    public void onCallbackRegistered(AcCoreServiceBinder.RemoteCallback cb) {
        // Only logged; the binder does the registering, and broadcastEvent reaches every callback
        // it holds.
        Log.i(TAG, "client callback registered");
    }

    @Override
    public void onCallbackUnregistered(AcCoreServiceBinder.RemoteCallback cb) {
        Log.i(TAG, "client callback unregistered");
    }
}
