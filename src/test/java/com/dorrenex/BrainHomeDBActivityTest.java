/*
 * Runs Robolectric tests of BrainHomeDBActivity, each building it from the intent that
 * MainActivity passed to startActivityForResult. setUp copies stubs/mbt_file into a temporary
 * folder, serves it, and captures that intent. Tests then edit or delete the served files to
 * change what the server answers. They check three things: the list rows, the DB file written to
 * external storage, and the version saved in SharedPreferences. Each wait on the screen's
 * background work goes through DBTestSupport.waitFor, checking log text under fixed tags.
 */
package com.dorrenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import stubs.DBServer;

// The DB list screen as MainActivity starts it, against DBServer serving a copy of stubs/'s files.
@RunWith(RobolectricTestRunner.class)
public class BrainHomeDBActivityTest {

    /**
     * The DB for row 0, used as the served file name under brainhome_0001, the local file name and
     * the expected DB_FILE_NAME extra.
     */
    private static final String DB_1 = "BTMemDBFile_TABLE_brainhome_korea_0001.mbt";

    /**
     * A fresh folder per test, so deleting or rewriting served files never touches stubs/.
     */
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private DBServer server;
    private File serverDir;
    private MainActivity main;
    /**
     * Reused both to build each list screen and to hand its result back to main.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() throws Exception {
        Path from = new File("stubs").toPath();
        // Files.walk lists the start folder and each directory before its contents. Files.copy
        // turns a directory into an empty one, so every parent exists before its files are copied.
        try (Stream<Path> files = Files.walk(from.resolve("mbt_file"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Relativizing against stubs keeps the mbt_file/... layout in the copy.
                Files.copy(file, serverFolder.getRoot().toPath().resolve(from.relativize(file).toString()));
            }
        }
        serverDir = new File(serverFolder.getRoot(), "mbt_file/brain_home");
        // Must run before MainActivity starts, as its onCreate opens the list screen, whose
        // loading goes through this server.
        server = DBTestSupport.startServer(serverFolder.getRoot());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pops the intent MainActivity's onCreate just started; it is null if none was started.
        started = shadowOf(main).getNextStartedActivityForResult();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private BrainHomeDBActivity openList() {
        // Clears earlier logs so the wait below sees only this screen's loading.
        ShadowLog.reset();
        BrainHomeDBActivity dbList = Robolectric.buildActivity(BrainHomeDBActivity.class, started.intent).setup().get();
        DBTestSupport.waitFor(() -> DBTestSupport.logged("test030204", "completed"));
        return dbList;
    }

    private static ListView listView(Activity dbList) {
        return dbList.findViewById(R.id.db_list_view);
    }

    private static void tap(Activity dbList, int position) {
        // Clicks with a null view and the position as id.
        listView(dbList).performItemClick(null, position, position);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static File localDB() {
        return new File(Environment.getExternalStorageDirectory(), DB_1);
    }

    private File serverFile(String name) {
        return new File(serverDir, name);
    }

    private void writeServerFile(String name, String text) throws Exception {
        Files.write(serverFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String storedVersion() {
        // Reads the version saved under key version_0001, or null if none was saved.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DownloadVersion", Context.MODE_PRIVATE);
        return prefs.getString("version_0001", null);
    }

    // Taps row 0 (DB 0001) on a new list screen and waits for it to return its DB.
    private BrainHomeDBActivity chooseFirstDB() {
        BrainHomeDBActivity dbList = openList();
        tap(dbList, 0);
        // Finishing marks the screen returning its result; a timeout fails the test.
        DBTestSupport.waitFor(dbList::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(dbList).getResultCode());
        assertEquals(DB_1, shadowOf(dbList).getResultIntent().getStringExtra("DB_FILE_NAME"));
        return dbList;
    }

    @Test
    public void listShowsTheServersNamesAndStaysEmptyWithoutTheFile() throws Exception {
        ListView list = listView(openList());
        // Two rows are expected, as listed by the copied server files.
        assertEquals(2, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.db_item_name);
        assertEquals("브레인 뇌듬듬 홈 DB 2", name.getText().toString());

        serverFile("integration.txt").delete();
        // Without integration.txt the list loads with no rows and raises no error.
        assertEquals(0, listView(openList()).getAdapter().getCount());
    }

    @Test
    public void tapDownloadsAMissingDBAndMainActivityShowsItsName() throws Exception {
        BrainHomeDBActivity dbList = chooseFirstDB();

        assertArrayEquals(read(serverFile("brainhome_0001/" + DB_1)), read(localDB()));
        // Expects the version of DB 0001 to be saved after the download.
        assertEquals("190101001", storedVersion());

        // Delivers the list's result to main as if the screen had returned, which triggers the
        // toast.
        shadowOf(main).receiveResult(started.intent, shadowOf(dbList).getResultCode(), shadowOf(dbList).getResultIntent());
        assertEquals(DB_1, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedDBIsReturnedAtOnceForTheSameVersionAndDownloadedAgainForANewOne() throws Exception {
        chooseFirstDB();
        byte[] first = read(localDB());

        // Content changed under the same version must not replace the stored file.
        writeServerFile("brainhome_0001/" + DB_1, "changed without a new version\n");
        chooseFirstDB();
        assertArrayEquals(first, read(localDB()));

        // Raising the version makes the next tap download again, which is traced by comparing
        // bytes and the new stored version.
        writeServerFile("brainhome_0001/version_0001.txt", "190101009\n");
        chooseFirstDB();
        assertArrayEquals(read(serverFile("brainhome_0001/" + DB_1)), read(localDB()));
        assertEquals("190101009", storedVersion());
    }

    @Test
    public void aFileTheServerLacksGivesNoResultAndTheScreenStaysOpen() {
        BrainHomeDBActivity dbList = openList();

        // Without row 1's version file, the tap's check ends with result false.
        serverFile("brainhome_0002/version_0002.txt").delete();
        tap(dbList, 1);
        DBTestSupport.waitFor(() -> DBTestSupport.logged("test030303", "completed result: false"));

        // With row 0's DB file gone, the download ends with false and no local file.
        serverFile("brainhome_0001/" + DB_1).delete();
        tap(dbList, 0);
        DBTestSupport.waitFor(() -> DBTestSupport.logged("test030304", "DB 다운완료: false"));

        assertFalse(dbList.isFinishing());
        // No result was set, so the default RESULT_CANCELED remains.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dbList).getResultCode());
        assertFalse(localDB().exists());
    }

    @Test
    public void backDisconnectsTheDeviceFinishesBothScreensAndEndsTheProcess() {
        BrainHomeDBActivity dbList = openList();
        dbList.onBackPressed();
        assertTrue(dbList.isFinishing());
        assertTrue(main.isFinishing());
        // Back also kills this process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB")
                .connectGatt(app, false, new BluetoothGattCallback() { });
        gatt.connect();
        // A connected Robolectric GATT placed in MyApplication.mService, which back must
        // disconnect.
        app.mService = gatt;
        openList().onBackPressed();
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void initializeDataRefillsTheListWithTwoFixedRows() {
        BrainHomeDBActivity dbList = openList();
        // Calling it again resets homeDataList to the two fixed rows checked below.
        dbList.InitializeData();
        assertEquals(2, dbList.homeDataList.size());
        assertEquals("브레인 뇌듬듬 홈 DB 1", dbList.homeDataList.get(0).getName());
        assertEquals(R.drawable.db_image, dbList.homeDataList.get(1).getImage());
    }
}
