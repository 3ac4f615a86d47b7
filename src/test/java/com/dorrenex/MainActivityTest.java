/*
 * Starts MainActivity against DBServer and checks three things: it stores itself as mContext, it
 * launches BrainHomeDBActivity for a result, and that screen, built from the launched intent, ends
 * up with two rows.
 */
package com.dorrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import stubs.DBServer;

// The app's start, with DBServer serving stubs/'s sample files as they are (the README's start command).
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private DBServer server;

    @Before
    public void startServer() throws Exception {
        // Serves stubs/ directly, so this test must not change any served file.
        server = DBTestSupport.startServer(new File("stubs"));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void startOpensTheDBListForAResult() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The static context must be this exact instance.
        assertSame(main, MainActivity.mContext);

        // Only the class name is checked; the request code is not.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BrainHomeDBActivity.class.getName(), started.intent.getComponent().getClassName());

        BrainHomeDBActivity dbList = Robolectric.buildActivity(BrainHomeDBActivity.class, started.intent).setup().get();
        ListView list = dbList.findViewById(R.id.db_list_view);
        // Rows arrive from background work, so the test polls the adapter until it holds two;
        // waitFor fails on timeout.
        DBTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
    }
}
