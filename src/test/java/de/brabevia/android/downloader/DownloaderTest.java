/*
 * Tests the HTTP layer against the local Python webservice that Webservice starts fresh for each
 * test and stops afterwards. The login helper runs a RequestLogin through the synchronous
 * downloader and records the success or error response in a two-slot array, which each test reads
 * once download returns. The tests cover login parsing and error codes, retries on a refused
 * connection, timeouts against a socket that never answers, image upload and session-gated image
 * loading, and the settings download into the settings content provider.
 */
package de.brabevia.android.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.Webservice;
import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.request.RequestLogin;
import de.brabevia.android.downloader.response.ResponseLogin;
import de.brabevia.android.models.ModelUser;
import de.brabevia.android.settings.ProviderBrabeviaSettings;
import de.brabevia.android.util.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private Webservice webservice;
    /**
     * Both slots are set back to null before each login, so a test can tell which callback fired,
     * or that neither did.
     */
    private final ResponseLogin[] result = new ResponseLogin[2]; // success, error

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server on a free port with a fresh copy of the data. The
        // constructor also clears the static Session and points IHttpRequest at that server, so no
        // state carries over from an earlier test.
        webservice = new Webservice();
    }

    @After
    public void tearDown() {
        // Tests that already closed the server reach this line a second time, and destroying a
        // Process that has already ended is harmless.
        webservice.close();
    }

    private void login(IHttpRequest<ResponseLogin> request) {
        // Without this reset, a response from an earlier login in the same test would still be in
        // a slot.
        result[0] = result[1] = null;
        // The tests read result right after this call, so they rely on the synchronous downloader
        // calling back before download returns.
        new HttpDownloaderFactory<ResponseLogin>().getSyncDownloader(new IDownloaderCallback<ResponseLogin>() {
            @Override
            public void onDownloadSuccess(ResponseLogin response) {
                result[0] = response;
            }

            @Override
            public void onDownloadError(ResponseLogin response) {
                result[1] = response;
            }
        }, ResponseLogin.class).download(request);
    }

    @Test
    public void loginIsParsedAndAWrongPasswordCarriesItsCode() {
        // These are the same credentials that grantSession uses by default: user 7, org 3, type
        // SINGLEJOB and no features.
        login(new RequestLogin("anna", "secret", "DEMO"));
        assertEquals(7, result[0].getUserId());
        assertEquals(3, result[0].getUserOrg());
        assertEquals(ModelUser.USER_TYPE.SINGLEJOB, result[0].getUser().getType());
        assertTrue(result[0].getAppFeatures().isEmpty());
        // A wrong password has to reach onDownloadError instead of onDownloadSuccess, and the
        // response must carry error code 3.
        login(new RequestLogin("anna", "wrong", "DEMO"));
        assertNull(result[0]);
        assertEquals(3, result[1].getError().getCode());
    }

    @Test
    public void syncDownloaderTriesThreeTimesWhenTheConnectionIsRefused() {
        // With the server stopped, nothing listens on the port, so every connection attempt is
        // refused.
        webservice.close();
        // An AtomicInteger can be changed from inside the anonymous class. Each createRequest call
        // counts as one attempt.
        AtomicInteger attempts = new AtomicInteger();
        login(new RequestLogin("anna", "secret", "DEMO") {
            @Override
            public HttpRequestBase createRequest() {
                attempts.incrementAndGet();
                return super.createRequest();
            }
        });
        // Three calls mean the downloader builds a fresh request for each attempt and gives up
        // after the third. Neither callback fires, so both slots stay null.
        assertEquals(3, attempts.get());
        assertNull(result[0]);
        assertNull(result[1]);
    }

    @Test
    public void aStalledAnswerTimesOutInTheSyncDownloaderAndTheImageUploader() throws Exception {
        // Connections to this socket complete in the backlog, but accept is never called and no
        // byte is ever sent, so a client can fail only by a read timeout.
        try (ServerSocket stalled = new ServerSocket(0)) { // accepts, never answers
            AtomicInteger attempts = new AtomicInteger();
            // The login runs on its own thread so that join can limit the wait to 60 seconds if no
            // timeout fires.
            Thread run = new Thread(() -> login(new RequestLogin("anna", "secret", "DEMO") {
                @Override
                public HttpRequestBase createRequest() {
                    HttpRequestBase r = super.createRequest();
                    // Only the first attempt is sent to the stalled port. The second keeps the
                    // real URL, so two attempts followed by a success show that a timed-out
                    // attempt is retried.
                    if (attempts.incrementAndGet() == 1) {
                        r.setURI(URI.create("http://localhost:" + stalled.getLocalPort() + "/"));
                    }
                    return r;
                }
            }));
            run.start();
            run.join(60000);
            assertEquals(2, attempts.get());
            assertEquals(7, result[0].getUserId());

            // The file exists, so NoFileException is not expected here. The upload must fail only
            // because the server never answers.
            File png = File.createTempFile("worker", ".png");
            // The slot starts as true, so the assertion below passes only if upload really
            // returned false.
            boolean[] uploaded = {true};
            run = new Thread(() -> {
                try {
                    uploaded[0] = new ImageUploader(new HttpPost("http://localhost:" + stalled.getLocalPort() + "/"), png.getPath()).upload();
                } catch (ImageUploader.NoFileException e) {
                    throw new AssertionError(e);
                }
            });
            run.start();
            run.join(60000);
            // A thread still alive after 60 seconds would mean the upload never timed out.
            assertFalse(run.isAlive());
            assertFalse(uploaded[0]);
        }
    }

    @Test
    public void imageIsUploadedAndLoadedWithTheSessionHeaders() throws Exception {
        // IHttpRequest.HOST already points at the local server, because the Webservice constructor
        // set it.
        HttpPost post = new HttpPost(IHttpRequest.HOST + "ImageService.svc/upload");
        try {
            // A missing file must throw NoFileException. If it does not, fail ends the test.
            new ImageUploader(post, "/no/such/image.png").upload();
            fail();
        } catch (ImageUploader.NoFileException expected) {
        }
        File png = File.createTempFile("worker", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The image is 3 by 2 pixels, so the width of the loaded image can later be compared
            // with 3.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // No session is saved at this point, so the upload carries the login values as headers set
        // by hand.
        post.addHeader("X-User-Id", "7");
        post.addHeader("X-User-Code", "DEMO");
        post.addHeader("X-User-Login", "anna");
        post.addHeader("X-User-Pass", "secret");
        assertTrue(new ImageUploader(post, png.getPath()).upload());
        // The server stores the upload under store/images with the file's own name. Equal bytes
        // show the file arrived unchanged.
        assertArrayEquals(Files.readAllBytes(png.toPath()),
                Files.readAllBytes(webservice.store.resolve("images").resolve(png.getName())));

        String url = IHttpRequest.HOST + "ImageService.svc/get?name=" + png.getName();
        // Before grantSession there is no session to send, so the request is refused and
        // loadImageSync returns null.
        assertNull(ImageLoader.getInstance().loadImageSync(url)); // no session: refused
        Webservice.grantSession();
        Bitmap image = ImageLoader.getInstance().loadImageSync(url);
        assertEquals(3, image.getWidth());
    }

    @Test
    public void settingsAreDownloadedAndStored() throws Exception {
        // The settings download runs asynchronously, so the test polls the provider with await
        // until breakReminderMinutes appears and only then checks the values.
        Webservice.grantSession();
        ((BrabeviaApplication) RuntimeEnvironment.getApplication()).getBrabeviaSettingsService().onGetBrabeviaSettings();
        Webservice.await(() -> value("breakReminderMinutes") != null);
        assertEquals("15", value("breakReminderMinutes"));
        assertEquals("24h", value("timeFormat"));
    }

    /**
     * Returns the value column for one key from the settings provider, or null when there is no
     * such row, which lets await poll it.
     */
    private String value(String key) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ProviderBrabeviaSettings.CONTENT_URI,
                new String[]{"value"}, "key = ?", new String[]{key}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
