/*
 * Checks that MediaDataStore's natural order, which Collections.sort relies on, is ascending by
 * modification time, and that comparing a record whose modification time was never set throws
 * IllegalArgumentException.
 */
package com.zendavel.qfilehd.uploadfile;

import static org.junit.Assert.assertEquals;

import com.zendavel.qfilehd.uploadfile.component.MediaDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gallery's media records sort by modification time, whatever order the store gives them in. */
@RunWith(RobolectricTestRunner.class)
public class MediaDataStoreTest {

    private static MediaDataStore media(int id, long seconds) {
        MediaDataStore m = new MediaDataStore();
        m.setID(id);
        m.setDateModified(seconds);
        return m;
    }

    @Test
    public void sortsByModificationTime() {
        List<MediaDataStore> list = new ArrayList<MediaDataStore>();
        list.add(media(1, 1700000000L));
        list.add(media(2, 90L));
        list.add(media(3, 1600000000L));
        // Ascending by time gives 90 < 1600000000 < 1700000000, so the ids come out as 2, 3, 1
        // whatever the insertion order was.
        Collections.sort(list);
        assertEquals(2, list.get(0).getID());
        assertEquals(3, list.get(1).getID());
        assertEquals(1, list.get(2).getID());
    }

    @Test(expected = IllegalArgumentException.class)
    public void recordWithoutDateCannotBeOrdered() {
        // The receiver never had setDateModified called, and the test expects that comparison to
        // throw rather than pick an order.
        new MediaDataStore().compareTo(media(1, 90L));
    }
}
