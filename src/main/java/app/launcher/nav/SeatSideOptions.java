/*
 * Exposes two constant lists, built once at class load, that PermissionUtils.enumEntries builds
 * from every SeatVentSide and every SeatHeatSide value.
 */
package app.launcher.nav;

import app.enums.EnumEntryList;
import app.settings.PermissionUtils;
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide;
import com.fenvevia.qiangu.launcher.setting.SeatVentSide;

public abstract class SeatSideOptions {
	public static final EnumEntryList VENT_SIDES = PermissionUtils.enumEntries(SeatVentSide.values());
	public static final EnumEntryList HEAT_SIDES = PermissionUtils.enumEntries(SeatHeatSide.values());
}
