package com.midavel.android.log;

import android.util.Log;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.functional.Fn;
import com.midavel.android.io.IoUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Append-only log of timestamped byte entries. Each entry is [7-byte marker][epoch seconds, 8
 * bytes][length, 4 bytes][data], and the file ends with one more marker. A first 5-byte write
 * makes 7+8+4+5+7 = 31 bytes, and each later one adds 24.
 */
public class BinaryLog {
    public static class InvalidDataException extends Exception {
        public InvalidDataException(final String message) {
            super(message);
        }
    }

    public static class MarkerException extends Exception {
        public MarkerException(final String message) {
            super(message);
        }
    }

    public static class LogException extends Exception {
        public LogException(final String message) {
            super(message);
        }

        public LogException(final String message, final Throwable throwable) {
            super(message, throwable);
        }
    }

    public static class Entry {
        public final Date date;
        public byte[] data;

        Entry(final Date date, final byte[] data) {
            this.date = date;
            this.data = data;
        }
    }

    private static final byte[] VERSION_ID_V1 = "BBLv1.1".getBytes();
    /**
     * Returned when entry data is skipped, so a non-null result still signals success without
     * allocating.
     */
    private static final Entry DUMMY_ENTRY = new Entry(null, null);

    private final File outputFile;
    private FileChannel channel = null;

    /**
     * Creates a log that is stored in the given file.
     *
     * @param outputFile full path to file to write to
     */
    public BinaryLog(final File outputFile) {
        Utils.assertNotNull(outputFile, "file");
        this.outputFile = outputFile;
    }

    /**
     * Creates a log file in the application's log directory: {log-dir}/{baseFileName}
     *
     * @param baseFileName name of file
     */
    public BinaryLog(final String baseFileName) {
        Utils.assertNotNull(baseFileName, "fileName");
        outputFile = new File(LogUtils.getAppLogDirectory(AppActivity.instance), baseFileName);
    }

    /**
     * Opens this log file for reading
     */
    public synchronized void open() throws IOException, LogException {
        open(false);
    }

    /**
     * Opens this log file for writing, performs log rotation if the file size exceeds the
     * configured value.
     */
    private synchronized void openForWriting() throws IOException, LogException {
        // Rotation happens before opening, so once the file reaches the limit the next entry
        // starts a new file. Rotation renames this file away, and "rw" then creates it again.
        if (outputFile.length() >= getMaxFileSize()) {
            rotateLogs();
        }
        open(true);
    }

    /**
     * Opens this log file for reading or writing and checks for the version ID marker at the file
     * end.
     *
     * @param writingEnabled whether writing operation will be done on this file after the open.
     */
    private synchronized void open(final boolean writingEnabled) throws IOException, LogException {
        // An instance holds at most one channel; a second open without close throws.
        if (channel != null) {
            throw new IOException(String.format("file is already open | %s", outputFile));
        }
        // Read-only mode needs the file to exist. Write mode creates it.
        channel = new RandomAccessFile(outputFile, "r" + (writingEnabled ? "w" : "")).getChannel();
        try {
            checkVersionIdAtTheEnd(PositionAfterCheck.INITIAL);
        } catch (final MarkerException e) {
            // Potential problem with log file detected, try to fix it by truncating the log
            // after the last valid entry. Can lead to data loss. The repair writes, so a log
            // opened for reading is reopened for writing, and reading starts again from the top.
            e.printStackTrace();
            if (!writingEnabled) {
                close();
                channel = new RandomAccessFile(outputFile, "rw").getChannel();
            }
            setPositionAfterLastGoodEntry();
            channel.position(0);
        }
    }

    /**
     * Closes the log file
     */
    public synchronized void close() throws IOException {
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    /**
     * See `String.format()`
     */
    public void write(final String formattedString, final Object... args) throws IOException, LogException {
        write(String.format(formattedString, args).getBytes());
    }

    /**
     * Appends an entry to the end of this log file. Opens the file for writing and closes it after
     * the method finishes. If unable to find the marker at the end of the file, throws an exception.
     *
     * @param bytes data to write
     */
    public synchronized void write(final byte[] bytes) throws IOException, LogException {
        // Every write opens and closes the file itself, so a write while this instance is open for
        // reading throws.
        openForWriting();
        if (channel == null) {
            throw new IOException(String.format("log file is not opened, cannot write | %s", outputFile));
        }
        try {
            try {
                // The channel is left at the trailing marker so the new entry overwrites it.
                checkVersionIdAtTheEnd(PositionAfterCheck.BEFORE_MARKER);
            } catch (final MarkerException e) {
                throw new LogException(String.format("failed to write | %s", outputFile), e);
            }
            // Entry layout: [version id] [date] [data length] [data]; the file ends with a version id.
            // The marker slot is first filled with zeros, the entry body is written, then the real marker
            // is written into the slot and appended at the end, so an interrupted write leaves no valid
            // trailing marker.
            final long versionIdPosition = channel.position();
            channel.write(ByteBuffer.wrap(new byte[VERSION_ID_V1.length]));
            channel.force(false);
            final ByteBuffer epochSecondsBuffer = ByteBuffer.allocate(8);
            // Stored in whole seconds, so read returns dates without milliseconds.
            epochSecondsBuffer.putLong(Calendar.getInstance().getTimeInMillis() / 1000);
            epochSecondsBuffer.rewind();
            channel.write(epochSecondsBuffer);

            IoUtils.serializeByteArray(channel, bytes);
            channel.force(false);
            channel.position(versionIdPosition);
            channel.write(ByteBuffer.wrap(VERSION_ID_V1));
            channel.force(false);
            // The channel is now just past the data; the closing marker is appended there.
            channel.position(channel.size());
            channel.write(ByteBuffer.wrap(VERSION_ID_V1));
            channel.force(false);
        } finally {
            close();
        }
    }

    /**
     * Reads next entry from the log. The log must be opened with {@link #open()} beforehand.
     *
     * @return {@code null} if the end of file is reached
     */
    public Entry read() throws IOException, LogException {
        return read(false);
    }

    /**
     * Checks if this entry can be read without errors.
     *
     * @return {@code true} if this entry was read successfully, {@code false} if error occurred
     */
    private boolean readSkippingData() {
        try {
            return read(true) != null;
        } catch (final LogException e) {
            e.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Reads next entry from the log. After entry is read successfully, the position of this log file
     * is set to the start of next entry, or to the end of file. When there is an error, the file
     * position is set before the start of bad entry data. When {@code avoidReadingData} is
     * {@code true}, the message of entry is not read.
     *
     * @param avoidReadingData whether the message of entry should be read or avoided.
     * @return {@code null} if the end of file is reached
     */
    private synchronized Entry read(final boolean avoidReadingData) throws IOException, LogException {
        if (channel == null) {
            throw new LogException(String.format("log file is not opened, cannot read | %s", outputFile));
        }
        if (channel.position() == channel.size()) {
            return null;
        }
        final long originalPosition = channel.position();
        Date date = null;
        byte[] data = null;
        Entry result = DUMMY_ENTRY;
        Exception caughtException = null;
        try {
            // entry is: [version id] [date, 8 bytes] [data length, 4 bytes] [data]
            checkVersionId();
            if (channel.position() == channel.size()) {
                return null;
            }
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(readDate() * 1000);
            if (!avoidReadingData) {
                date = calendar.getTime();
            }
            final ByteBuffer lengthBuf = ByteBuffer.allocate(4);
            channel.read(lengthBuf);
            lengthBuf.rewind();
            final int length = lengthBuf.getInt();
            if (length < 0) {
                throw new InvalidDataException("messageLength is negative");
            }
            final long dataStartPosition = channel.position();
            if (!avoidReadingData) {
                data = new byte[length];
                channel.read(ByteBuffer.wrap(data));
            }
            // The data is skipped by position, so skipping mode reads no data bytes.
            channel.position(dataStartPosition + length);
        } catch (final IOException e) {
            caughtException = e;
        } catch (final MarkerException e) {
            caughtException = e;
        } catch (BinaryLog.InvalidDataException e) {
            caughtException = e;
        }
        if (caughtException != null) {
            caughtException.printStackTrace();
            // After a marker, data or I/O failure, the position returns to the entry start so the caller
            // can repair from there.
            channel.position(originalPosition);
            if (caughtException instanceof IOException) {
                throw (IOException) caughtException;
            }
            throw new LogException(String.format("failed to read | %s'", outputFile), caughtException);
        }
        if (!avoidReadingData) {
            result = new Entry(date, data);
        }
        return result;
    }

    /**
     * Fixes a possibly damaged log file. Iterates over the log file from the beginning, checking each
     * entry for validity, stops after the last successfully read entry, writes the version ID
     * marker there and cuts off the rest.
     */
    private void setPositionAfterLastGoodEntry() throws IOException {
        channel.position(0);
        long position;
        // This holds the start of the entry being checked. When a check fails or hits the trailing
        // marker, the new marker goes here.
        do {
            position = channel.position();
        } while (readSkippingData());
        channel.position(position);
        channel.write(ByteBuffer.wrap(VERSION_ID_V1));
        channel.truncate(channel.position());
        channel.force(false);
    }

    /**
     * Checks that a non-empty log file ends with the version ID marker. Afterwards the position is
     * either restored or set right before the trailing marker.
     */
    private void checkVersionIdAtTheEnd(final PositionAfterCheck position) throws IOException, MarkerException {
        // An empty file has no marker and counts as valid.
        if (channel.size() > 0) {
            final long originalPosition = channel.position();
            // For a 31-byte file the marker is read from byte 24.
            final long positionBeforeMarker = channel.size() - VERSION_ID_V1.length;
            channel.position(channel.size() - VERSION_ID_V1.length);
            checkVersionId();
            if (position == PositionAfterCheck.INITIAL) {
                channel.position(originalPosition);
            } else {
                channel.position(positionBeforeMarker);
            }
        }
    }

    private void checkVersionId() throws IOException, MarkerException {
        final byte[] record = readVersionId();
        if (!Arrays.equals(record, VERSION_ID_V1)) {
            throw new MarkerException(String.format("missing the version ID marker at the end of file | %s", outputFile));
        }
    }

    private byte[] readVersionId() throws IOException {
        final byte[] record = new byte[VERSION_ID_V1.length];
        channel.read(ByteBuffer.wrap(record));
        return record;
    }

    private long readDate() throws IOException {
        final ByteBuffer buf = ByteBuffer.allocate(8);
        channel.read(buf);
        buf.rewind();
        return buf.getLong();
    }

    /**
     * INITIAL restores the caller's position; BEFORE_MARKER leaves it on the trailing marker for a
     * writer.
     */
    private static enum PositionAfterCheck {
        INITIAL,
        BEFORE_MARKER
    }

    /**
     * Performs exactly one log rotation over files named like the base name, optionally followed
     * by ".<number>":
     * - files larger than the configured threshold are deleted
     * - the files at the start of the sorted list are deleted until the count does not exceed the
     * configured maximum of backup files
     * - the remaining files are renamed to "{base name}.{n}", counting down to 1
     */
    private void rotateLogs() {
        // Matches the base name and its numbered backups, for example "app.log" and "app.log.3".
        // matches() requires the whole name to match.
        final Pattern pattern = Pattern.compile(Pattern.quote(outputFile.getName()) + "(\\.\\d+)?$");
        Log.d("BinaryLog", ".");
        Log.d("BinaryLog", String.format("Rotating logs, pattern is '%s'", pattern));
        final File dir = outputFile.getAbsoluteFile().getParentFile();
        final File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String fn) {
                return pattern.matcher(fn).matches();
            }
        });
        List<File> fileList = new LinkedList<File>(Arrays.asList(files));
        Log.d("BinaryLog", String.format("Found %s log files (sorted by age):%s", fileList.size(), makePrintableFileList(fileList)));
        // Reverse name order puts the highest-numbered backup first and the base file last, so
        // deleting from the front drops the oldest.
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(final File object1, final File object2) {
                int result = -object1.compareTo(object2);
                if (result == 0) {
                    if (object1.lastModified() < object2.lastModified()) {
                        result = -1;
                    } else if (object1.lastModified() > object2.lastModified()) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                }
                return result;
            }
        });

        final int logBigFileSizeThresholdPercent = Math.max(0, Utils.getResourceInteger(R.integer.logBigFileSizeThresholdPercent));
        // With 1024 KiB and 20%, files over 1,258,291 bytes are deleted instead of being kept as
        // backups. Negative percentages count as 0.
        final int maxOldFileSize = (int) ((double) (getMaxFileSize()) * (1.0 + (double) (logBigFileSizeThresholdPercent) / 100.0));
        final LinkedList<File> toBeDeleted = new LinkedList<File>();
        for (final File f : fileList) {
            if (f.length() > maxOldFileSize) {
                Log.d("BinaryLog", String.format("Log file is too large, deleting: %s (%.1f KiB)", f.getName(), f.length() / 1024.0));
                f.delete();
                toBeDeleted.add(f);
            }
        }
        fileList.removeAll(toBeDeleted);

        // A maximum of 0 deletes every matching file, including the current one.
        final int maxFileCount = Math.max(0, Utils.getResourceInteger(R.integer.logMaxBackupFiles));
        if (fileList.size() > maxFileCount) {
            // Both lists are views over the same LinkedList; fileList keeps the newest files.
            final List<File> smallFileList = fileList.subList(0, fileList.size() - maxFileCount);
            fileList = fileList.subList(fileList.size() - maxFileCount, fileList.size());
            Log.d("BinaryLog", String.format("Deleting %s files:%s", smallFileList.size(), makePrintableFileList(smallFileList)));
            for (final File f : smallFileList) {
                f.delete();
            }
        }

        if (!fileList.isEmpty()) {
            Log.d("BinaryLog", String.format("Renaming %s files:", fileList.size()));
            // Renaming starts with the oldest file, so each target name is already free. With
            // three files, ".2"→".3", ".1"→".2", base→".1".
            for (int i = 0; i < fileList.size(); ++i) {
                final File fromFile = fileList.get(i);
                final String newFileName = String.format("%s.%s", outputFile.getName(), fileList.size() - i);
                Log.d("BinaryLog", String.format("%s -> %s", fromFile.getName(), newFileName));
                fromFile.renameTo(new File(dir, newFileName));
            }
        }
    }

    private static String makePrintableFileList(final Collection<File> files) {
        return StringUtils.join(Fn.map(files, new Fn.Unary<String, File>() {
            @Override
            public String apply(final File file) {
                // Puts each name on its own indented line.
                return '\n' + "  " + file.getName();
            }
        }), "");
    }

    private static int getMaxFileSize() {
        // The resource is in KiB: 512 gives 524,288 bytes.
        return Utils.getResourceInteger(R.integer.logMaxFileSizeInKibibytes) * 1024;
    }

}
