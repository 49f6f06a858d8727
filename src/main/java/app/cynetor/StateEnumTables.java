package app.cynetor;

import app.enums.EnumEntryList;
import app.settings.PermissionUtils;

/**
 * Entry lists of the DoorMotion and DoorPosition values, built once at class load.
 */
public abstract class StateEnumTables {
   public static final EnumEntryList stateValues = PermissionUtils.entriesOf(DoorMotion.values());
   public static final EnumEntryList modeValues = PermissionUtils.entriesOf(DoorPosition.values());
}
