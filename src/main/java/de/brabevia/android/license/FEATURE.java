package de.brabevia.android.license;

/**
 * App features a licence can grant, by the code that the webservice sends.
 */
public enum FEATURE {
    TIME_SCHEDULE_USER(1),
    TIME_SCHEDULE_JOB(2);

    private final int code;

    FEATURE(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the feature with this code, or null for an unknown code
     */
    public static FEATURE fromCode(int code) {
        for (FEATURE feature : values()) {
            if (feature.code == code) {
                return feature;
            }
        }
        return null;
    }
}
