package de.brabevia.android.util;

import android.util.Log;

public class ExceptionHelper {

    /**
     * @return the exception's message followed by its stack trace, causes included
     */
    public static String getExceptionMessageForLog(Throwable throwable) {
        return throwable.getMessage() + "\n" + Log.getStackTraceString(throwable);
    }
}
