/*
 * Runs the DCSTools helpers under Robolectric against real local resources: a SQLite helper, a
 * loopback HTTP server, temporary files, app assets and a fake installed package. Tests build
 * their own inputs and read the results back. The only shared state is the static inDEVedit flag,
 * which is reset in a finally block.
 */
package tw.org.miroria.android.Storydrm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DCSToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playlistSavesReplacesAndReadsBack() {
        DBOpenHelper db = new DBOpenHelper(app, "story.db", null, 1);
        DCSTools.savePLIST(db, "list1", "a.mp3,b.mp3");
        assertEquals("a.mp3,b.mp3", DCSTools.getsPLIST(db, "list1"));
        // Saving under an existing name replaces the stored list, and an unknown name reads back
        // as null.
        DCSTools.savePLIST(db, "list1", "c.mp3");
        assertEquals("c.mp3", DCSTools.getsPLIST(db, "list1"));
        assertNull(DCSTools.getsPLIST(db, "other"));
    }

    @Test
    public void networkChecks() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers 200 for /ok, 206 for /part
        // and 404 otherwise, with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.sendResponseHeaders(path.equals("/ok") ? 200 : path.equals("/part") ? 206 : 404, -1);
            ex.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        // 200 and 206 both count as reachable, but 404 does not.
        assertTrue(DCSTools.chcheck_Connect(base + "/ok"));
        assertTrue(DCSTools.chcheck_Connect(base + "/part"));
        assertFalse(DCSTools.chcheck_Connect(base + "/missing"));
        // After stop the connection itself fails, which must give false rather than an exception.
        server.stop(0);
        assertFalse(DCSTools.chcheck_Connect(base + "/ok"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with a connected active network. A disconnected network, and then no
        // network at all, must both read as offline.
        assertTrue(DCSTools.haveInternet(cm));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(DCSTools.haveInternet(cm));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(DCSTools.haveInternet(cm));
    }

    @Test
    public void encodeReversesFullBlocksAndDecodeRestores() throws Exception {
        // 2 * 1024 + 300 = 2348 bytes: two full 1024-byte blocks and a 300-byte tail. The fixed
        // seed 7 makes every run use the same data.
        byte[] original = new byte[2 * 1024 + 300];
        new Random(7).nextBytes(original);
        File plain = tmp.newFile(), coded = tmp.newFile(), back = tmp.newFile();
        Files.write(plain.toPath(), original);

        DCSTools.encode(plain.getPath(), coded.getPath(), DCSTools.crypt_key);
        byte[] enc = Files.readAllBytes(coded.toPath());
        // Bytes 1024 to 2047 must come out reversed, and the 300-byte tail, being shorter than a
        // block, must come out unchanged.
        byte[] block = Arrays.copyOfRange(original, 1024, 2048);
        DCSTools.reverse(block);
        assertArrayEquals(block, Arrays.copyOfRange(enc, 1024, 2048));
        assertArrayEquals(Arrays.copyOfRange(original, 2048, original.length), Arrays.copyOfRange(enc, 2048, enc.length));

        DCSTools.decode(coded.getPath(), back.getPath(), DCSTools.crypt_key);
        assertArrayEquals(original, Files.readAllBytes(back.toPath()));

        File untouched = tmp.newFile();
        // With inDEVedit set, decode must write nothing. The static flag is cleared in finally so
        // that it is false again for other tests even if decode throws.
        DCSTools.inDEVedit = true;
        try {
            DCSTools.decode(coded.getPath(), untouched.getPath(), DCSTools.crypt_key);
        } finally {
            DCSTools.inDEVedit = false;
        }
        assertEquals(0, untouched.length());
        assertEquals(8, DCSTools.getKey().length);
    }

    @Test
    public void namesAndHashes() {
        // The byte MD5 helper and the string MD5 helper must agree on the same lowercase hex
        // digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DCSTools.getMD5("abc".getBytes()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Register().getMD5("abc"));
        assertEquals("Cache_96e79218965eb72c92a549dd5a330112.zip.enc", DCSTools.play_ac());
        // The value must be 14 digits, year through second, with a year starting 20. The pattern
        // bounds each digit but does not check that the whole date is valid.
        assertTrue(new DCSTools().getSystemTime().matches("20\\d{2}[01]\\d[0-3]\\d[0-2]\\d[0-5]\\d[0-5]\\d"));
        // Non-ASCII characters become UTF-8 percent escapes and the space becomes %20, while :, /
        // and & stay as written.
        assertEquals("http://menu.example/%E6%95%85%E4%BA%8B/a%20b&c.mp3",
                DCSTools.WebAddressFormat("http://menu.example/故事/a b&c.mp3"));
    }

    @Test
    public void fileCopies() throws Exception {
        DCSTools tools = new DCSTools();
        DCSTools.copyAMFile("story.txt", "inner.txt", app.getAssets(), app);
        assertEquals("story asset\n", new String(Files.readAllBytes(app.getFileStreamPath("inner.txt").toPath())));

        File out = new File(tmp.getRoot(), "out.txt");
        // copyFile returns 1 on success and takes either a private file name or a full path on
        // either side, as these two copies in opposite directions show. An empty or missing source
        // returns 0.
        assertEquals(1, tools.copyFile("inner.txt", out.getPath(), app));
        assertEquals("story asset\n", new String(Files.readAllBytes(out.toPath())));
        assertEquals(1, tools.copyFile(out.getPath(), "again.txt", app));
        assertEquals("story asset\n", new String(Files.readAllBytes(app.getFileStreamPath("again.txt").toPath())));
        assertEquals(0, tools.copyFile("", "x.txt", app));
        assertEquals(0, tools.copyFile(tmp.getRoot() + "/none.txt", "x.txt", app));
        // an output that can't be opened still closes the input
        boolean[] closed = {false};
        // Records when the input stream returned by openFileInput is closed.
        Context tracking = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(app.getFileStreamPath(name)) {
                    @Override
                    public void close() throws IOException { closed[0] = true; super.close(); }
                };
            }
        };
        // The target folder does not exist, so opening the output throws. copyFile must pass that
        // exception on and still close the input.
        assertThrows(FileNotFoundException.class, () -> tools.copyFile("inner.txt", tmp.getRoot() + "/no/x.txt", tracking));
        assertTrue(closed[0]);

        // the host installs a package whose file holds assets/<assetPath>
        String assetPath = tmp.getRoot() + "/audio/a01.mp3";
        // The package file is a zip with one entry, named assets/ plus the full target path, and
        // sourceDir below points at it.
        File apk = tmp.newFile("story.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + assetPath));
            zip.write("mp3 data".getBytes());
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "tw.org.miroria.android.audio";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // copyZipFile finds that entry by assetPath and writes it to assetPath itself, so the
        // missing audio folder must be created as well.
        tools.copyZipFile(app.getPackageManager(), info.packageName, assetPath, "");
        assertEquals("mp3 data", new String(Files.readAllBytes(new File(assetPath).toPath())));
        // On Linux, /proc/self/fd lists this process's open descriptors, and none of them may
        // resolve to the package file.
        for (File fd : new File("/proc/self/fd").listFiles()) {   // the package file is closed again
            assertNotEquals(apk.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
