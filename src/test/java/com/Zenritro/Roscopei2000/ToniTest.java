/*
 * Tests Toni's entry store: adding entries, replacing them, grouping them by date, and deleting
 * drawing snapshots. entry builds a bare entry whose name and file URL are the same.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class ToniTest extends AppTest {

    static ro2kimageinfo entry(String fileURL, long time) {
        ro2kimageinfo ii = new ro2kimageinfo();
        ii.name = fileURL;
        ii.fileURL = fileURL;
        ii.creationDate = new Date(time);
        return ii;
    }

    @Test
    public void entriesAreAddedReplacedAndGroupedNewestFirst() {
        // A day is 86,400,000 ms. old.jpg falls on day 1000, and the other two fall 2 and 3 s into
        // day 1001, so they share a later date.
        long day = 24 * 3600 * 1000L;
        Toni.saveII(app, entry("old.jpg", 1000 * day));
        Toni.saveII(app, entry("new.jpg", 1001 * day + 2000));
        Toni.saveII(app, entry("newer.avi", 1001 * day + 3000));
        ro2kimageinfo changed = entry("old.jpg", 1000 * day);
        changed.userDescription = "changed";
        // Saving with true replaces old.jpg instead of adding it. The list then holds two headers
        // and three entries, newest first.
        Toni.saveII(app, changed, true);

        ArrayList<Object> list = Toni.getIIsWithDate(app);
        assertEquals(5, list.size());
        assertTrue(list.get(0) instanceof String);
        assertEquals("newer.avi", ((ro2kimageinfo) list.get(1)).fileURL);
        assertEquals("new.jpg", ((ro2kimageinfo) list.get(2)).fileURL);
        assertTrue(list.get(3) instanceof String);
        assertEquals("changed", ((ro2kimageinfo) list.get(4)).userDescription);
        // Positions count the header rows, so old.jpg is at index 4.
        assertEquals(4, Toni.getPosFromURL(list, "old.jpg"));
    }

    @Test
    public void clearHistoryDeletesOnlySnapshots() throws Exception {
        // Only numbered history snapshots are removed, so history.jpg must stay.
        File snapshot = new File(app.getFilesDir(), "history3.png");
        File other = new File(app.getFilesDir(), "history.jpg");
        assertTrue(snapshot.createNewFile() && other.createNewFile());
        Toni.clearHistory(app);
        assertFalse(snapshot.exists());
        assertTrue(other.exists());
    }
}
