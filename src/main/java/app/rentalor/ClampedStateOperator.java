/*
 * Decrements a count by one without going below zero, using the step picked by the mode fixed at
 * construction; modes 2 to 5 hand the count to each state bus's decrementCount instead.
 */
package app.rentalor;

import com.fenvevia.qiangu.launcher.avh.AvhStateBus;
import com.fenvevia.qiangu.launcher.gearbox.GearboxStateBus;
import com.fenvevia.qiangu.launcher.pm2p5.Pm2p5StateBus;
import com.fenvevia.qiangu.launcher.slope.SlopeStateBus;

import java.util.function.IntUnaryOperator;

public final class ClampedStateOperator implements IntUnaryOperator {
    public final int mode;

    public ClampedStateOperator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int applyAsInt(int i) {
        switch (this.mode) {
            case 0:
                // Example: 5 gives 4, while 0 and any negative value give 0.
                return i > 0 ? i - 1 : 0;
            case 1:
                {
                    // Differs from the i > 0 form only at Integer.MIN_VALUE, where i - 1 wraps to
                    // Integer.MAX_VALUE and that value is returned.
                    int decremented = i - 1;
                    return decremented < 0 ? 0 : decremented;
                }
            case 2:
                return Pm2p5StateBus.decrementCount(i);
            case 3:
                return AvhStateBus.decrementCount(i);
            case 4:
                return GearboxStateBus.decrementCount(i);
            case 5:
                return SlopeStateBus.decrementCount(i);
            case 6:
                return i > 0 ? i - 1 : 0;
            case 7:
                return i > 0 ? i - 1 : 0;
            case 8:
                return i > 0 ? i - 1 : 0;
            case 9:
                return i > 0 ? i - 1 : 0;
            case 10:
                return i > 0 ? i - 1 : 0;
            case 11:
                return i > 0 ? i - 1 : 0;
            case 12:
                return i > 0 ? i - 1 : 0;
            default:
                {
                    int decremented = i - 1;
                    return decremented < 0 ? 0 : decremented;
                }
        }
    }
}
