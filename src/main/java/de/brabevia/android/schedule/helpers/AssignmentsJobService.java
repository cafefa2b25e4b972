/*
 * Gathers four assignment helpers, the local database, the download starter, the update-time
 * preferences and the settings preferences, into one object, each kept as passed to the
 * constructor.
 */
package de.brabevia.android.schedule.helpers;

import de.brabevia.android.schedule.updater.net.AssignmentUpdatePreferences;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;

/**
 * Serves the schedule bus.
 */
public class AssignmentsJobService {

    private final AssignmentDatabase database;
    private final AssignmentUpdateStarter updateStarter;
    /**
     * Reads the same preferences file that a successful download writes to, since
     * AssignmentUpdateStarter opens its own instance by context.
     */
    private final AssignmentUpdatePreferences updatePreferences;
    private final AssignmentSettingsPreferences settingsPreferences;

    public AssignmentsJobService(AssignmentDatabase database, AssignmentUpdateStarter updateStarter, AssignmentUpdatePreferences updatePreferences, AssignmentSettingsPreferences settingsPreferences) {
        this.database = database;
        this.updateStarter = updateStarter;
        this.updatePreferences = updatePreferences;
        this.settingsPreferences = settingsPreferences;
    }
}
