/*
 * Immutable record of one set of engine readings, with value equality over all seven fields. The
 * constructor takes the two failure flags first, then rpm, motorRpm, accel, brake and speedKmh.
 * That differs from the field and component order, so positional callers must follow the
 * constructor's order.
 */
package app.rentalor;

import app.util.LauncherUtils;

public final class EngineSnapshot {
    public final int rpm;
    public final int motorRpm;
    public final int accel;
    public final int brake;
    public final boolean motorReadFail;
    public final boolean engineReadFail;
    public final int speedKmh;

    public EngineSnapshot(boolean motorReadFail, boolean engineReadFail, int rpm, int motorRpm, int accel, int brake, int speedKmh) {
        this.rpm = rpm;
        this.motorRpm = motorRpm;
        this.accel = accel;
        this.brake = brake;
        this.motorReadFail = motorReadFail;
        this.engineReadFail = engineReadFail;
        this.speedKmh = speedKmh;
    }

    // Positional reads (Kotlin destructuring order): rpm, motorRpm, accel, brake, motorReadFail,
    // engineReadFail, speedKmh.
    public final int component1() {
        return this.rpm;
    }

    public final int component2() {
        return this.motorRpm;
    }

    public final int component3() {
        return this.accel;
    }

    public final int component4() {
        return this.brake;
    }

    public final boolean component5() {
        return this.motorReadFail;
    }

    public final boolean component6() {
        return this.engineReadFail;
    }

    public final int component7() {
        return this.speedKmh;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EngineSnapshot)) {
            return false;
        }
        EngineSnapshot other = (EngineSnapshot) obj;
        // Two snapshots are equal only when every field matches, the two flags included.
        if (this.rpm != other.rpm || this.motorRpm != other.motorRpm || this.accel != other.accel || this.brake != other.brake || this.motorReadFail != other.motorReadFail || this.engineReadFail != other.engineReadFail || this.speedKmh != other.speedKmh) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order through LauncherUtils with multiplier 31, starting
        // from rpm times 31 and adding speedKmh last; since it uses the same seven fields as
        // equals, equal snapshots hash alike.
        int result = Integer.hashCode(this.rpm) * 31;
        int withMotor = LauncherUtils.hashInt(this.motorRpm, result, 31);
        int withAccel = LauncherUtils.hashInt(this.accel, withMotor, 31);
        int withFlags = LauncherUtils.hashBoolean(LauncherUtils.hashBoolean(LauncherUtils.hashInt(this.brake, withAccel, 31), 31, this.motorReadFail), 31, this.engineReadFail);
        return Integer.hashCode(this.speedKmh) + withFlags;
    }

    @Override
    public final String toString() {
        // Produces Snapshot(rpm=..., ..., speedKmh=...) with the fields in declaration order;
        // appendClose adds speedKmh and the closing parenthesis.
        StringBuilder builder = new StringBuilder("Snapshot(rpm=").append(this.rpm).append(", motorRpm=").append(this.motorRpm).append(", accel=").append(this.accel).append(", brake=").append(this.brake).append(", motorReadFail=").append(this.motorReadFail).append(", engineReadFail=").append(this.engineReadFail).append(", speedKmh=");
        return LauncherUtils.appendClose(builder, this.speedKmh, ")");
    }
}
