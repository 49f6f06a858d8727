/*
 * Immutable holder for eight integer view ids of one file panel, with field-by-field equals, a
 * matching hashCode and a readable toString. Two holders with the same ids are interchangeable as
 * map keys or in comparisons.
 */
package app.launcher.task;

import app.util.LauncherUtils;

public final class PanelViewIds {
    public final int btnBrowseFolder;
    public final int btnOpenReceive;
    public final int btnPreviewBuiltin;
    public final int btnRestore;
    public final int layoutFileList;
    public final int panelFiles;
    public final int tvCurrent;
    public final int tvFileEmpty;

    /**
     * Parameters arrive in panel order, not the alphabetical order of the field declarations.
     * equals, hashCode and toString follow this parameter order, so callers must pass ids
     * positionally in exactly this sequence.
     */
    public PanelViewIds(int panelFiles, int tvCurrent, int btnPreviewBuiltin, int btnRestore,
            int btnBrowseFolder, int tvFileEmpty, int btnOpenReceive, int layoutFileList) {
        this.panelFiles = panelFiles;
        this.tvCurrent = tvCurrent;
        this.btnPreviewBuiltin = btnPreviewBuiltin;
        this.btnRestore = btnRestore;
        this.btnBrowseFolder = btnBrowseFolder;
        this.tvFileEmpty = tvFileEmpty;
        this.btnOpenReceive = btnOpenReceive;
        this.layoutFileList = layoutFileList;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PanelViewIds)) {
            return false;
        }
        PanelViewIds panelViewIds = (PanelViewIds) obj;
        if (this.panelFiles != panelViewIds.panelFiles) {
            return false;
        }
        if (this.tvCurrent != panelViewIds.tvCurrent) {
            return false;
        }
        if (this.btnPreviewBuiltin != panelViewIds.btnPreviewBuiltin) {
            return false;
        }
        if (this.btnRestore != panelViewIds.btnRestore) {
            return false;
        }
        if (this.btnBrowseFolder != panelViewIds.btnBrowseFolder) {
            return false;
        }
        if (this.tvFileEmpty != panelViewIds.tvFileEmpty) {
            return false;
        }
        if (this.btnOpenReceive != panelViewIds.btnOpenReceive) {
            return false;
        }
        return this.layoutFileList == panelViewIds.layoutFileList;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // The hash starts from panelFiles times 31, since Integer.hashCode returns the int itself:
        // panelFiles 2 gives 62. tvCurrent and the next five ids are then folded in one at a time
        // through combineHashInt with multiplier 31, and layoutFileList is added last without a
        // further fold.
        int iCombineHashInt = LauncherUtils.combineHashInt(this.tvCurrent, Integer.hashCode(this.panelFiles) * 31, 31);
        return LauncherUtils.combineHashInt(this.btnOpenReceive, LauncherUtils.combineHashInt(this.tvFileEmpty, LauncherUtils.combineHashInt(this.btnBrowseFolder, LauncherUtils.combineHashInt(this.btnRestore, LauncherUtils.combineHashInt(this.btnPreviewBuiltin, iCombineHashInt, 31), 31), 31), 31), 31) + Integer.hashCode(this.layoutFileList);
    }

    @Override // java.lang.Object
    public String toString() {
        // The text begins with Ids( instead of the class name.
        return "Ids(panelFiles=" + this.panelFiles + ", tvCurrent=" + this.tvCurrent + ", btnPreviewBuiltin=" + this.btnPreviewBuiltin + ", btnRestore=" + this.btnRestore + ", btnBrowseFolder=" + this.btnBrowseFolder + ", tvFileEmpty=" + this.tvFileEmpty + ", btnOpenReceive=" + this.btnOpenReceive + ", layoutFileList=" + this.layoutFileList + ")";
    }
}
