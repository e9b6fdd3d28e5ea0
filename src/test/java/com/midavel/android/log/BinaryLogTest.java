/*
 * Tests BinaryLog, a file log of dated entries. Writes are read back in order and old files are
 * rotated into numbered backups beside the log. A damaged tail is skipped when reading and
 * overwritten by the next write. An entry with a negative length raises LogException. A failed
 * write leaves the log able to open again. Each test starts MainActivity first so the app's log
 * directory exists.
 */
package com.midavel.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.midavel.android.AppActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calreto.app.AppRun;
import ru.calreto.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BinaryLogTest {
    /**
     * The app's log directory, where a BinaryLog created from a bare file name keeps its file.
     */
    private File dir;

    @Before
    public void startTheApp() {
        new AppRun(false).start(MainActivity.class);
        dir = LogUtils.getAppLogDirectory(AppActivity.instance);
    }

    /**
     * Returns the next entry's data as a string, or null when read reports no more entries.
     */
    private static String next(BinaryLog log) throws Exception {
        BinaryLog.Entry entry = log.read();
        return entry == null ? null : new String(entry.data);
    }

    @Test
    public void entriesAreReadBackAndTheLogRotatesKeepingTheBackupsInItsOwnFolder() throws Exception {
        // A folder next to the app log directory, so the check on backups can tell they stay
        // beside the log file and not in the default directory.
        File own = new File(dir.getParentFile(), "elsewhere");
        own.mkdirs();
        BinaryLog log = new BinaryLog(new File(own, "app.log"));
        // Write takes a format and arguments, so "one %d" with 1 is stored as "one 1"; the entry's
        // date must be within 5 s of now.
        log.write("one %d", 1);
        log.write("two");
        log.open();
        BinaryLog.Entry first = log.read();
        assertEquals("one 1", new String(first.data));
        assertTrue(Math.abs(first.date.getTime() - System.currentTimeMillis()) < 5000);
        assertEquals("two", next(log));
        assertNull(log.read());
        log.close();

        // Five 1100 KiB entries, each followed by a short one, force rotation. Backups reach
        // app.log.3 but never app.log.4, and the reopened current file holds only "after 4".
        byte[] big = new byte[1100 * 1024];
        for (int i = 0; i < 5; i++) {
            log.write(big);
            log.write("after " + i);
        }
        assertTrue(new File(own, "app.log.3").isFile());
        assertFalse(new File(own, "app.log.4").exists());
        log.open();
        assertEquals("after 4", next(log));
        assertNull(log.read());
        log.close();
    }

    /** An interrupted write leaves a zeroed marker slot and part of an entry after the last good one. */
    @Test
    public void aTornTailIsCutOffForReadingAndWriting() throws Exception {
        // A bare name places the file in the app log directory, which is where the test opens it
        // directly.
        BinaryLog log = new BinaryLog("torn.log");
        log.write("a");
        log.write("b");
        RandomAccessFile file = new RandomAccessFile(new File(dir, "torn.log"), "rw");
        // The last 7 bytes and 8 more become zeros, then the value 100 is written with only 10
        // bytes after it, leaving a tail that cannot be read as a whole entry.
        file.seek(file.length() - 7);
        file.write(new byte[7 + 8]);
        file.writeInt(100);
        file.write(new byte[10]);
        file.close();

        log.open();
        assertEquals("a", next(log));
        assertEquals("b", next(log));
        assertNull(log.read());
        log.close();
        // The new entry "c" is read right after "b", so writing resumes where the damaged tail
        // began.
        log.write("c");
        log.open();
        assertEquals("a", next(log));
        assertEquals("b", next(log));
        assertEquals("c", next(log));
        log.close();
    }

    @Test
    public void anEntryWithANegativeLengthFailsToRead() throws Exception {
        BinaryLog log = new BinaryLog("negative.log");
        log.write("a");
        log.write("b");
        RandomAccessFile file = new RandomAccessFile(new File(dir, "negative.log"), "rw");
        // Writing -1 at offset 35 damages the second entry; the first still reads, and the second
        // raises LogException.
        file.seek(20 + 7 + 8);
        file.writeInt(-1);
        file.close();

        log.open();
        assertEquals("a", next(log));
        try {
            log.read();
            fail("read an entry of negative length");
        } catch (BinaryLog.LogException expected) {
        }
        log.close();
    }

    /** A write that fails on a full disk closes the file, so the log opens again afterwards. */
    @Test
    public void aFailedWriteLeavesTheLogClosed() throws Exception {
        // On Linux, /dev/full rejects every write with a no-space error, so write throws
        // IOException; afterwards open succeeds and read finds no entry.
        BinaryLog log = new BinaryLog(new File("/dev/full"));
        try {
            log.write("a");
            fail("wrote to a full disk");
        } catch (IOException expected) {
        }
        log.open();
        assertNull(log.read());
        log.close();
    }
}
