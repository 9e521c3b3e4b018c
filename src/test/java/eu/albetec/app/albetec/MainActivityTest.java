/*
 * Checks the main screen: the version line, the stored devices, and a row tap that opens
 * SmsCommandActivity with the device id. It also covers the settings button, which downloads the
 * model catalog and then opens SettingActivity. The download goes to a local CatalogServer by
 * pointing the JVM's HTTP proxy properties at it. Its AsyncTask runs on a single executor that the
 * test waits on. The proxy properties and the shared catalog are put back after each test.
 */
package eu.albetec.app.albetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import catalog.CatalogServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so these hold the values from before that test.
     */
    private final String proxyHost = System.getProperty("http.proxyHost");
    private final String proxyPort = System.getProperty("http.proxyPort");

    @After
    public void restore() throws Exception {
        restoreProperty("http.proxyHost", proxyHost);
        restoreProperty("http.proxyPort", proxyPort);
        Ui.useBundledCatalog();
    }

    /**
     * System.setProperty throws on a null value, so a property that was unset is cleared instead.
     */
    private static void restoreProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    public void showsVersionAndDevicesAndOpensSmsScreen() {
        Ui.storeDevice("Gate", "+39111", "1234", "GSM-1R");
        long garage = Ui.storeDevice("Garage", "+39222", "0000", "GSM-2R");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String version = ((TextView) activity.findViewById(R.id.vesiontxt)).getText().toString();
        assertTrue(version, version.startsWith(activity.getString(R.string.app_name) + " v1.3.3 "
                + activity.getString(R.string.sviluppato_da)));
        ListView list = activity.getListView();
        assertEquals(2, list.getCount());
        // Garage, stored second, is the row at position 1.
        assertEquals("Garage", ((TextView) Ui.row(list, 1)).getText().toString());

        Ui.tapRow(list, 1);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(SmsCommandActivity.class.getName(), started.getComponent().getClassName());
        // The SMS screen takes the id under the lowercase device_id key.
        assertEquals(garage, started.getLongExtra("device_id", 0));
    }

    /** Taps the settings button, lets the catalog download finish and returns what started. */
    private static Intent goToSettings(MainActivity activity) throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // Makes the paused AsyncTask run its background work on this one thread, so the test can
        // wait for it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Ui.click(activity, R.string.setting);
        background.shutdown();
        // Waits up to 20 seconds for the download. Idling then runs the work posted back to the
        // main thread, which starts the next screen.
        assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
        Ui.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Serves a catalog, taps the settings button and returns the models DeviceActivity offers. */
    private static List<String> downloadAndPickModels(byte[] served) throws Exception {
        // The server is closed before DeviceActivity is built, so the picker can only read what
        // was already saved.
        try (CatalogServer server = new CatalogServer(served)) {
            // The app's own catalog URL reaches the loopback server through these proxy settings.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getPort());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            Intent started = goToSettings(activity);
            assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
            // The downloaded bytes are saved unchanged to device_list_url.json.
            assertArrayEquals(served, Files.readAllBytes(
                    new File(activity.getFilesDir(), "device_list_url.json").toPath()));
        }
        // A new device, id 0, whose row 4 opens the model picker.
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class,
                new Intent().putExtra("DEVICE_ID", 0L)).setup().get();
        Ui.tapRow(device.getListView(), 4);
        return Arrays.asList(Ui.picker().getDisplayedValues());
    }

    @Test
    public void settingsButtonDownloadsCatalogForDevicePicker() throws Exception {
        byte[] served = Files.readAllBytes(new File("src/main/assets/device_list.json").toPath());
        // A renamed second model proves the picker uses the download and not the bundled file.
        served = new String(served, StandardCharsets.UTF_8).replace("GSM-2R", "GSM-NET")
                .getBytes(StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("GSM-1R", "GSM-NET"), downloadAndPickModels(served));
    }

    @Test
    public void downloadThatIsNoCatalogLeavesBundledModels() throws Exception {
        // Neither body is a valid catalog: one is not JSON, and one is an array with a non-object
        // element. Both are still saved as files, yet the picker keeps the bundled models.
        for (String served : new String[]{"<html>no catalog</html>", "[{\"nome\":\"GSM-X\"}, 1]"}) {
            assertEquals(Arrays.asList("GSM-1R", "GSM-2R"),
                    downloadAndPickModels(served.getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void failedDownloadShowsErrorAndStillOpensSettings() throws Exception {
        int port;
        // Binds a free port and closes it at once, so a connection to it fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent started = goToSettings(activity);
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // A failed download shows error_connection but still opens the settings screen.
        assertEquals(activity.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
    }
}
