package de.brabevia.android;

import android.os.Looper;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.models.ModelUser;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Tests' side of the webservice stand-in (stubs/webservice): starts it on a free port with its own
 * copy of the data, points the custom activation server setting at it, and saves a session as a
 * granted login would. The stand-in never grants features, so only tests do that.
 */
public final class Webservice implements AutoCloseable {

    public final int port;
    public final Path data;
    public final Path store;
    private final Process process;

    public Webservice() throws Exception {
        Path dir = Files.createTempDirectory("webservice");
        data = dir.resolve("data.json");
        store = dir.resolve("received");
        Files.copy(Paths.get("stubs/webservice/data.json"), data);
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        process = new ProcessBuilder("python3", "stubs/webservice/webservice.py", "--port", String.valueOf(port),
                "--data", data.toString(), "--store", store.toString())
                .redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "out.txt")).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
        PreferenceHelper.setCustomActivationServerUrl("http://localhost:" + port);
        Session.clearSession(); // static: a former test's session would stay
        IHttpRequest.resetToDefaultUrl();
    }

    /** Changes a value of the stand-in's data, e.g. edit("jops", "[]"). */
    public void edit(String key, String json) throws Exception {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(data), "UTF-8"));
        all.put(key, new JSONObject("{\"v\":" + json + "}").get("v"));
        Files.write(data, all.toString().getBytes("UTF-8"));
    }

    /** Saves the session of a user of the data file, with the given features, as a granted login does. */
    public static void grantSession(String login, int id, String type, Set<String> features) throws Exception {
        Session.username = login;
        Session.password = "secret";
        Session.prefcode = "DEMO";
        Session.userid = id;
        Session.userorg = 3;
        Session.modelUser = new ModelUser(new JSONObject().put("type", type));
        Session.setUserFeatures(features);
        PreferenceHelper.getPrefs().edit().putString("de.brabevia.prefs.code", "DEMO").commit();
        Session.saveSession();
    }

    public static void grantSession() throws Exception {
        grantSession("anna", 7, "SINGLEJOB", Collections.<String>emptySet());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
