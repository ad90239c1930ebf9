/*
 * Drives the Register activity under Robolectric and checks where the shown device id comes from
 * and where it is stored. It also checks the request a submission sends, the toast each server
 * answer gives, the handling of a storage-permission answer, and that the cover page is declared
 * and shows the app name. The tests share the id file on disk, so setUp deletes it first.
 */
package tw.org.miroria.android.Storydrm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    static final File ID_FILE = new File("/data/data/" + DCSTools.PACKAGE_NAME + "/miroria/androidid.txt");
    /**
     * This is fifteen characters. setUp stores it plus one more character as the ANDROID_ID, and
     * the screen shows only the first fifteen.
     */
    static final String DEVICE_ID = "0123456789abcde";

    Application app;
    /**
     * These are the body and HTTP status the test server sends back, and each case sets both
     * before submitting.
     */
    String answer;
    int status;

    @Before
    public void setUp() {
        // the host's part: the app's data folder, and a device with an ANDROID_ID
        ID_FILE.getParentFile().getParentFile().mkdirs();
        ID_FILE.delete();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID + "f");
    }

    static Register open() {
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(Register.class).setup().get();
    }

    static String text(Register r, int id) {
        return ((TextView) r.findViewById(id)).getText().toString();
    }

    @Test
    public void opensRegisterScreenWithDeviceIdKeptInFile() throws Exception {
        Register r = open();
        assertEquals(app.getString(R.string.register_title), r.getTitle());
        assertEquals(DEVICE_ID, text(r, R.id.device_id));
        assertEquals(DEVICE_ID, new String(Files.readAllBytes(ID_FILE.toPath())));
        assertNotNull(r.findViewById(R.id.product_sn_data));
        assertNotNull(r.findViewById(R.id.mail_data));
        assertFalse(r.isFinishing());

        // A stored id wins over ANDROID_ID on the next opening and is cut to fifteen characters
        // the same way.
        try (FileWriter w = new FileWriter(ID_FILE)) {
            w.write("fedcba9876543210");
        }
        assertEquals("fedcba987654321", text(open(), R.id.device_id));
    }

    String submit(Register r, String serial, String mail) throws Exception {
        ((TextView) r.findViewById(R.id.product_sn_data)).setText(serial);
        ((TextView) r.findViewById(R.id.mail_data)).setText(mail);
        // The toast count before the click lets the loop tell when this click's answer has
        // arrived.
        int shown = ShadowToast.shownToastCount();
        r.findViewById(R.id.btn_submit).performClick();
        // The answer arrives asynchronously, so this polls up to 500 times, 20 ms apart, idling
        // the main looper so that posted work runs.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(r.findViewById(R.id.btn_submit).isEnabled());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void submitShowsEachRefusalAndEnablesSubmitAgain() throws Exception {
        List<String> queries = new ArrayList<>();
        // Binds port 80 on the address that register.example resolves to, so the host must map
        // that name and allow the port. Each raw query is recorded.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("register.example"), 80), 0);
        server.createContext("/~webadm/eProduct/android012_register.php", ex -> {
            queries.add(ex.getRequestURI().getRawQuery());
            byte[] body = answer.getBytes();
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Register r = open();
            // A blank serial is refused with register_msg_3 before any request is sent.
            assertEquals(app.getString(R.string.register_msg_3), submit(r, "  ", "a@b.c"));
            assertTrue(queries.isEmpty());

            // Each row is status, body and expected message. The code before ## picks the message,
            // and an unknown code or a non-200 status gives register_msg_4.
            String[][] cases = {{"200", "2##", "register_msg_2"}, {"200", "3##", "register_msg_3"},
                    {"200", "4##", "register_msg_4"}, {"200", "9##xyz", "register_msg_4"},
                    {"500", "2##", "register_msg_4"}};
            for (String[] c : cases) {
                status = Integer.parseInt(c[0]);
                answer = c[1];
                int msg = app.getResources().getIdentifier(c[2], "string", app.getPackageName());
                // The serial loses its spaces and tab and is upper-cased, and the mail is trimmed,
                // as the first recorded query shows.
                assertEquals(c[1], app.getString(msg), submit(r, " ab 12\tcd ", " a@b.c "));
            }
            assertEquals("SNumber=" + DEVICE_ID + "&PNumber=AB12CD&EAddress=a@b.c", queries.get(0));
            assertEquals(cases.length, queries.size());
            server.stop(0);
            // With the server gone, register_msg_4 is shown, and no answer, 2## included, has
            // started another activity.
            assertEquals(app.getString(R.string.register_msg_4), submit(r, "AB12CD", "a@b.c"));
            assertNull(shadowOf(r).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void permissionAnswerShowsIdOrAsksAgain() {
        Register r = open();
        ((TextView) r.findViewById(R.id.device_id)).setText("");
        // A grant for request code 3 must fill the cleared id field again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        r.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DEVICE_ID, text(r, R.id.device_id));

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        r.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows this fixed text, padding spaces included.
        assertEquals(" 需要同意以使用完整功能。 ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coverPageIsDeclaredAndShows() throws Exception {
        // getActivityInfo throws if the manifest does not declare the cover page.
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, a00coverpage.class), 0));
        a00coverpage cover = Robolectric.buildActivity(a00coverpage.class).setup().get();
        TextView shown = (TextView) ((ViewGroup) cover.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.app_name), shown.getText().toString());
    }
}
