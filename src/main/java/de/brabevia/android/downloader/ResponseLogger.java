/*
 * Logs server response bodies. A body containing "success": false goes in full to ZLog's error
 * log, split into tagged parts when long. Any other body goes in full to logcat and as its first
 * 500 characters to ZLog.
 */
package de.brabevia.android.downloader;

import android.util.Log;

import de.brabevia.zlog.ZLog;

import java.util.UUID;
import java.util.regex.Pattern;

public class ResponseLogger {

  private static final String TAG = "ResponseLogger";
  private static final int SUMMARY_LENGTH = 500;
  private static final int MAX_REMOTE_MESSAGE_LENGTH = 4000;
  private static final Pattern SUCCESS_FALSE = Pattern.compile("\"success\"\\s*:\\s*false");

  public static void log(String source, String response) {
    if (response == null) {
      return;
    }
    // Whitespace around the colon is allowed, so {"success" : false} also matches.
    if (SUCCESS_FALSE.matcher(response).find()) {
      logErrorResponse(source, response);
      return;
    }
    Log.d(TAG, source + " response: " + response);
    String summary = response.length() > SUMMARY_LENGTH
            ? response.substring(0, SUMMARY_LENGTH) + "..."
            : response;
    ZLog.i(source + " response (" + response.length() + " chars): " + summary);
  }

  private static void logErrorResponse(String source, String response) {
    String prefix = source + " error response: ";
    // Short error bodies are sent as a single message of at most 4000 characters.
    if (prefix.length() + response.length() <= MAX_REMOTE_MESSAGE_LENGTH) {
      ZLog.e(prefix + response);
      return;
    }

    // split long error responses into parts sharing one id, without cutting surrogate pairs
    String responseId = UUID.randomUUID().toString();
    for (int start = 0; start < response.length(); ) {
      String partPrefix = source + " error response [" + responseId + " " + start + "/" + response.length() + "]: ";
      // Each part, prefix included, stays within 4000 characters. For example, a 100-character
      // prefix leaves room for 3900 body characters.
      int end = Math.min(response.length(), start + MAX_REMOTE_MESSAGE_LENGTH - partPrefix.length());
      // Stepping back one character keeps a surrogate pair whole; the next part then starts with
      // the high surrogate.
      if (end < response.length() && Character.isHighSurrogate(response.charAt(end - 1)) && Character.isLowSurrogate(response.charAt(end))) {
        end--;
      }
      ZLog.e(partPrefix + response.substring(start, end));
      start = end;
    }
  }

}
