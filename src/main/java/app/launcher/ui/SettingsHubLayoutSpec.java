/*
 * Immutable triple of a HubType and two ints, with equals and hashCode kept consistent so it can
 * serve as a hash key.
 */
package app.launcher.ui;

public final class SettingsHubLayoutSpec {

    public final HubType nav;
    public final int layoutRes;
    public final int panelId;
    public SettingsHubLayoutSpec(HubType nav, int layoutRes, int panelId) {
                this.nav = nav;
        this.layoutRes = layoutRes;
        this.panelId = panelId;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SettingsHubLayoutSpec)) return false;
        SettingsHubLayoutSpec q = (SettingsHubLayoutSpec)o;
        // nav is compared by identity, so equal specs must share one HubType instance.
        return this.nav == q.nav && this.layoutRes == q.layoutRes && this.panelId == q.panelId;
    }

    public int hashCode() {
        HubType section = this.nav;
        // Combines the fields as ((nav hash × 31) + layoutRes) × 31 + panelId; e.g. nav hash 1,
        // layoutRes 2, panelId 3 gives 33 × 31 + 3 = 1026. A null nav throws NullPointerException
        // here.
        int result = section.hashCode();
        result = result * 31 + Integer.hashCode(this.layoutRes);
        return result * 31 + Integer.hashCode(this.panelId);
    }

    /**
     * Used only for display; equality does not depend on it.
     */
    public String toString() {
        return "SettingsHubLayoutSpec(nav=" + this.nav + ", layoutRes=" + this.layoutRes + ", panelId=" + this.panelId + ')';
    }
}
