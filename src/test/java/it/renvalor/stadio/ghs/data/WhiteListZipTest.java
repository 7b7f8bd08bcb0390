package it.renvalor.stadio.ghs.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The white list zip export and import (the home screen's menu): records are buffered in a
 * MemoryStream, zipped, and read back line by line.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListZipTest {

    @Test
    public void exportedWhiteListImportsBackTheSameRecords() throws Exception {
        WhiteList wl = new WhiteList.Builder().create(RuntimeEnvironment.getApplication(), new WhiteList.WhiteListCallback() {
            public void onWhiteListCreated(WhiteList whiteList) { }
            public void onWhiteListWritingData(WhiteList whiteList, int action, boolean bulk) { }
        });
        // about 60 bytes a record: the buffer grows past its first 1 KB and lines cross the
        // import's 2 KB read blocks
        List<WLRecord> records = new ArrayList<>();
        for (int i = 0; i < 80; i++) {
            WLRecord r = new WLRecord();
            r.code = String.format("CODE%04d", i);
            r.status = i % 2 == 0 ? ' ' : 'M';
            r.lastPassage = i % 2 == 0 ? null : "20240102030405";
            r.direction = i % 2 == 0 ? ' ' : 'I';
            r.validityDate = "**/**/**";
            r.policy = 'N';
            r.owner = "Owner " + i;
            r.notes = "note";
            r.birthDate = "19800101";
            r.fare = "F" + i;
            records.add(r);
        }
        PDARecordFormatter formatter = new PDARecordFormatter();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        assertEquals(80, wl.exportToZip(records, zip, formatter, "wlist.txt"));
        WLRecord[] back = wl.importFromZip(new ByteArrayInputStream(zip.toByteArray()), formatter, "wlist.txt");
        wl.dismiss();

        assertEquals(80, back.length);
        for (int i = 0; i < 80; i++) {
            WLRecord r = records.get(i), b = back[i];
            assertEquals(r.code, b.code);
            assertEquals(r.status, b.status);
            assertEquals(r.lastPassage, b.lastPassage);
            assertEquals(r.direction, b.direction);
            assertEquals(r.validityDate, b.validityDate);
            assertEquals(r.policy, b.policy);
            assertEquals(r.owner, b.owner);
            assertEquals(r.notes, b.notes);
            assertEquals(r.birthDate, b.birthDate);
            assertEquals(r.fare, b.fare);
        }
    }
}
