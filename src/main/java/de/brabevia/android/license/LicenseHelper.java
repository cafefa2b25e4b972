package de.brabevia.android.license;

import java.util.EnumSet;
import java.util.Set;

/**
 * The features of the logged-in user's licence. Codes that are not numbers or not known are left
 * out.
 */
public class LicenseHelper {

    private final Set<FEATURE> userFeatures = EnumSet.noneOf(FEATURE.class);

    public LicenseHelper(Set<String> codes) {
        for (String code : codes) {
            try {
                FEATURE feature = FEATURE.fromCode(Integer.parseInt(code.trim()));
                if (feature != null) {
                    userFeatures.add(feature);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public Set<FEATURE> getUserFeatures() {
        return userFeatures;
    }

    public boolean hasFeature(FEATURE feature) {
        return userFeatures.contains(feature);
    }
}
