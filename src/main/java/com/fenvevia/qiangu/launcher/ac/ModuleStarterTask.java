/*
 * Binds a service, a context and an index into one ModuleInit, so each module setup step can be
 * held and run later as an object. Kinds 0 to 14 call the matching AcCoreService.initModuleN with
 * both values, and any other value calls initModule15. The task only selects the method; any order
 * the modules depend on comes from the order in which such tasks are run.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.content.Context;

public final class ModuleStarterTask implements AcCoreService.ModuleInit {
    public final int kind;
    public final AcCoreService service;
    public final Context context;

    public ModuleStarterTask(final AcCoreService service, final Context context, final int kind) {
        this.kind = kind;
        this.service = service;
        this.context = context;
    }

    @Override
    public final void run() {
        // Example: kind 7 calls initModule7, while 15, 16 or -1 all call initModule15.
        switch (this.kind) {
            case 0: AcCoreService.initModule0(this.service, this.context); return;
            case 1: AcCoreService.initModule1(this.service, this.context); return;
            case 2: AcCoreService.initModule2(this.service, this.context); return;
            case 3: AcCoreService.initModule3(this.service, this.context); return;
            case 4: AcCoreService.initModule4(this.service, this.context); return;
            case 5: AcCoreService.initModule5(this.service, this.context); return;
            case 6: AcCoreService.initModule6(this.service, this.context); return;
            case 7: AcCoreService.initModule7(this.service, this.context); return;
            case 8: AcCoreService.initModule8(this.service, this.context); return;
            case 9: AcCoreService.initModule9(this.service, this.context); return;
            case 10: AcCoreService.initModule10(this.service, this.context); return;
            case 11: AcCoreService.initModule11(this.service, this.context); return;
            case 12: AcCoreService.initModule12(this.service, this.context); return;
            case 13: AcCoreService.initModule13(this.service, this.context); return;
            case 14: AcCoreService.initModule14(this.service, this.context); return;
            default: AcCoreService.initModule15(this.service, this.context);
        }
    }
}
