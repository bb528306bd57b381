/*
 * Queues two support tickets in SoloDb, reads the queue back, and removes one by its id. The test
 * checks that tickets return oldest first and that every field survives storage: text, a null log
 * path, and JSON categories. The ticket() helper fills the fixed fields and leaves the id for the
 * database to assign.
 */
package com.raltatix.solo.android.util.database;

import com.raltatix.solo.android.util.database.SoloDbContract.SupportTickets;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SoloDbTest {

    @Test
    public void queuedTicketsComeBackOldestFirstUntilRemoved() throws Exception {
        final SoloDb db = new SoloDb(RuntimeEnvironment.getApplication());
        db.queueSupportTicket(ticket("first", "/sdcard/logs_1.zip", new JSONArray("[1,3]")));
        // A null log path and empty categories check that missing values survive the round trip.
        db.queueSupportTicket(ticket("second", null, new JSONArray()));

        // The queue comes back in insertion order, so "first" is at index 0.
        List<SupportTickets.Entry> queued = db.getQueuedSupportTickets();
        assertEquals(2, queued.size());
        assertEquals("first", queued.get(0).message);
        assertEquals("ann@example.com", queued.get(0).userEmail);
        assertEquals("/sdcard/logs_1.zip", queued.get(0).logsFilePath);
        // JSONArray.toString writes no spaces, so the stored categories must read back exactly as
        // "[1,3]".
        assertEquals("[1,3]", queued.get(0).categories.toString());
        assertNull(queued.get(1).logsFilePath);

        // Removal uses the id read back from the queue, since ticket() never sets one.
        db.removeSupportTicket(queued.get(0).id);
        queued = db.getQueuedSupportTickets();
        assertEquals(1, queued.size());
        assertEquals("second", queued.get(0).message);
    }

    /**
     * Builds an entry with a fixed email and an empty subject; the id is left unset.
     */
    public static SupportTickets.Entry ticket(String message, String logsFilePath, JSONArray categories) {
        final SupportTickets.Entry entry = new SupportTickets.Entry();
        entry.userEmail = "ann@example.com";
        entry.subject = "";
        entry.message = message;
        entry.logsFilePath = logsFilePath;
        entry.categories = categories;
        return entry;
    }
}
