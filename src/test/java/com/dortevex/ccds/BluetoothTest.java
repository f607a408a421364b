/*
 * Checks how AppService keeps a stored lock connected and its provider row current, and how the
 * main screen lists stored locks. Most tests start from connectStoredLock, then send reports from
 * the lock or disconnect it, and read the columns back. Open records are also followed to the
 * server and into the open-record screen. The last test checks which activity each kind of click
 * on the main list starts.
 */
package com.dortevex.ccds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortevex.ccds.activity.DeviceInfoActivity;
import com.dortevex.ccds.activity.MainActivity;
import com.dortevex.ccds.bluetooth.AppService;
import com.dortevex.ccds.parkinglock.ParkinglockActivity;
import com.dortevex.ccds.parkinglock.ParkinglockOpenRecordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The main screen, and stored locks kept connected and their rows current. */
public class BluetoothTest extends AppTestCase {

    @Test
    public void aStoredLockConnectsAndFinishesItsHandshake() throws Exception {
        // connectStoredLock already asserts each handshake step; these checks add the row's
        // online, owner and connection_state after it.
        connectStoredLock();
        assertEquals("1", column("online"));
        assertEquals("1", column("owner"));
        assertEquals("1", column("connection_state"));
    }

    @Test
    public void reportsUpdateTheRow() throws Exception {
        Lock lock = connectStoredLock();
        // Each report updates its own column. An "oma:" report sets oadmac, and "lock:true" leaves
        // fail at "0".
        lock.say("lock:true");
        lock.say("battery:55");
        lock.say("ver:2.0");
        lock.say("rssi:-70");
        lock.say("oma:DC0D30000009");
        assertEquals("1", column("lock"));
        assertEquals("0", column("fail"));
        assertEquals("55", column("battery"));
        assertEquals("2.0", column("version"));
        assertEquals("-70", column("rssi"));
        assertEquals("DC0D30000009", column("oadmac"));
    }

    @Test
    public void anOpenRecordReachesTheServerIsAckedAndListed() throws Exception {
        Lock lock = connectStoredLock();
        lock.say("note:1700000000,2");
        // The app's "note:ok" write marks the record as acknowledged. The wait covers the server
        // call made off the main thread.
        waitFor(() -> "note:ok".equals(lock.heard()));
        assertEquals(1, post("getOpenLockRecord", "mac", "DC0D30000001").getJSONArray("records").length());

        Intent intent = new Intent(mApp, ParkinglockOpenRecordActivity.class).putExtra("com.dortevex.EXTRA_JID", MAC);
        ParkinglockOpenRecordActivity records = Robolectric.buildActivity(ParkinglockOpenRecordActivity.class, intent)
                .setup().get();
        waitFor(() -> firstList(records).getCount() == 1);
        String row = (String) firstList(records).getItemAtPosition(0);
        // The listed row ends with the open-type label followed by the report's second field, "2".
        assertTrue(row, row.endsWith(records.getString(R.string.parkinglock_open_type) + "2"));
    }

    private static ListView firstList(ParkinglockOpenRecordActivity activity) {
        // The record screen's first content child is its list; this reaches it without an id.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void usersTheLockReportsAreStored() throws Exception {
        Lock lock = connectStoredLock();
        // Two "rel:" reports build up, in order, into one JSON "users" array in the reluser
        // column, written after the second of looper time below.
        lock.say("rel:13900000002");
        lock.say("rel:13900000003");
        idleFor(1000);
        assertEquals("{\"users\":[\"13900000002\",\"13900000003\"]}", column("reluser"));
    }

    @Test
    public void removeDeletesTheRow() throws Exception {
        Lock lock = connectStoredLock();
        lock.say("remove");
        assertNull(column("name"));
    }

    @Test
    public void aDisconnectTakesTheLockOffline() throws Exception {
        Lock lock = connectStoredLock();
        // Only the connection state changes; the row itself stays in place.
        shadowOf(lock.mGatt).notifyDisconnection(MAC);
        idle();
        assertEquals("0", column("online"));
        assertEquals("0", column("connection_state"));
    }

    @Test
    public void theMainScreenListsStoredLocksAndOpensTheirScreens() throws Exception {
        signIn();
        storeLock(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating the main screen starts AppService; the started intent is read back from the
        // shadow.
        assertEquals(AppService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The list is not laid out in a Robolectric test, so its rows must be populated before
        // counting or clicking them.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        // A click opens the control screen and a long click opens the info screen, each with the
        // lock's MAC as the JID extra.
        shadowOf(list).performItemClick(0);
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParkinglockActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(MAC, control.getStringExtra("com.dortevex.EXTRA_JID"));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(MAC, info.getStringExtra("com.dortevex.EXTRA_JID"));
    }
}
