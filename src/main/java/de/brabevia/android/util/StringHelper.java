/*
 * Reads a stream to its end one char at a time, decoding with the default charset. The reader, and
 * with it the stream, is closed.
 */
package de.brabevia.android.util;

import de.brabevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class StringHelper {
    public static String convertInputStreamToString(InputStream inputStream) {
        StringBuilder result = new StringBuilder();
        try (Reader inputStreamReader = new BufferedReader(new InputStreamReader(inputStream))) {
            int i;
            while ((i = inputStreamReader.read()) != -1) {
                result.append((char) i);
            }
        } catch (IOException io) {
            ZLog.e("IOException during ConvertInputStreamToString!");
        }
        return result.toString();
    }
}
