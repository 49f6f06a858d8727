/*
 * Holds three enum entry lists, built once when the class initializes by passing each enum's
 * values() to PermissionUtils.enumEntries; it is abstract and has only static members, so it is
 * never instantiated.
 */
package app.launcher.ui;

import app.enums.EnumEntryList;
import app.music.PanelType;
import app.velnovik.NavBarSpectrumStyle;
import app.settings.PermissionUtils;

public abstract class HubChoiceLists {

    public static final EnumEntryList hubTypes =
            PermissionUtils.enumEntries(HubType.values());

    public static final EnumEntryList navTypes =
            PermissionUtils.enumEntries(PanelType.values());

    public static final EnumEntryList sectionTypes =
            PermissionUtils.enumEntries(NavBarSpectrumStyle.values());
}
