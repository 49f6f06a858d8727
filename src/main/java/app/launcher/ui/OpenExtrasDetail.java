/*
 * Value object wrapping one HubPanel, with equality, hashing and text output all based on that
 * panel.
 */
package app.launcher.ui;

public final class OpenExtrasDetail extends AppUtils {
    public final HubPanel detail;
    public OpenExtrasDetail(HubPanel detail) { this.detail = detail; }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OpenExtrasDetail)) return false;
        OpenExtrasDetail otherExtrasDetail = (OpenExtrasDetail) o;
        // Compared by identity, so two instances are equal only when they wrap the same HubPanel
        // object.
        return this.detail == otherExtrasDetail.detail;
    }

    public int hashCode() {
        // A null detail makes this throw NullPointerException.
        return this.detail.hashCode();
    }

    public String toString() {
        return "OpenExtrasDetail(detail=" + this.detail + ")";
    }
}
