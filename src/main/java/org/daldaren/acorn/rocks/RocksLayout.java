package org.daldaren.acorn.rocks;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * The key layout of the RocksDB store, and the guard and closed mark beside it.
 *
 * <p>A file is stored as parts, each under its path, a zero byte and its offset
 * in eight big-endian bytes; a directory has an entry of its own, its path and
 * '/', which every key inside it starts with. Keys that start with a zero byte
 * belong to the store itself and are no file.</p>
 */
final class RocksLayout {

    /** {@code \0format}: the key of the layout mark. */
    static final byte[] FORMAT_KEY = { 0, 'f', 'o', 'r', 'm', 'a', 't' };

    /** {@code \0time}: the prefix of the commit times, each followed by the revision in four big-endian bytes. */
    private static final byte[] TIME = { 0, 't', 'i', 'm', 'e' };

    private static final String GUARD = "main.state";
    private static final String GUARD_README = "README.txt";
    private static final String CLOSED = "closed.txt";
    private static final String BASELINE = "_baseline";

    /** Copies write a batch through once it holds this many bytes. */
    private static final long COPY_BATCH_BYTES = 16 * 1024 * 1024;

    private RocksLayout() {
    }

    // ---- keys

    /** The names joined with '/'. */
    static byte[] path(String... names) {
        return String.join("/", names).getBytes(StandardCharsets.UTF_8);
    }

    /** The key of the part of a file at the offset: the path, a zero byte and the offset. */
    static byte[] part(byte[] path, long offset) {
        return ByteBuffer.allocate(path.length + 9).put(path).put((byte) 0).putLong(offset).array();
    }

    /** After every part of the file, and before anything else. */
    static byte[] fileEnd(byte[] path) {
        return append(path, (byte) 1);
    }

    /** The directory's own entry, which every key inside the directory starts with. */
    static byte[] dirStart(byte[] path) {
        return append(path, (byte) '/');
    }

    /** After everything under the directory. */
    static byte[] dirEnd(byte[] path) {
        return append(path, (byte) ('/' + 1));
    }

    private static byte[] append(byte[] path, byte b) {
        byte[] k = Arrays.copyOf(path, path.length + 1);
        k[path.length] = b;
        return k;
    }

    static boolean isPartOf(byte[] key, byte[] path) {
        return key.length == path.length + 9 && key[path.length] == 0 && startsWith(key, path, path.length);
    }

    static long offsetOf(byte[] key) {
        return ByteBuffer.wrap(key, key.length - 8, 8).getLong();
    }

    /** Whether the key starts with the first {@code length} bytes of prefix. */
    static boolean startsWith(byte[] key, byte[] prefix, int length) {
        return key.length >= length && Arrays.equals(key, 0, length, prefix, 0, length);
    }

    static byte[] timeKey(int revision) {
        return ByteBuffer.allocate(TIME.length + 4).put(TIME).putInt(revision).array();
    }

    /** After every time key. */
    static byte[] timeEnd() {
        return append(TIME, (byte) 0xFF);
    }

    static byte[] timeValue(long millis) {
        return ByteBuffer.allocate(8).putLong(millis).array();
    }

    /** The commit times, by revision. */
    static Map<Integer, Long> times(RocksDB db) {
        Map<Integer, Long> times = new LinkedHashMap<>();
        try (RocksIterator it = db.newIterator()) {
            for (it.seek(TIME); it.isValid() && startsWith(it.key(), TIME, TIME.length); it.next()) {
                byte[] k = it.key();
                byte[] v = it.value();
                // A key or value of another length is no time.
                if (k.length == TIME.length + 4 && v.length == 8)
                    times.put(ByteBuffer.wrap(k, TIME.length, 4).getInt(), ByteBuffer.wrap(v).getLong());
            }
        }
        return times;
    }

    // ---- names of roots

    /** The number of a revision folder, written as Integer.toString writes it; -1 for any other name. */
    static int revisionNumber(String name) {
        if (name.isEmpty() || name.length() > 10) return -1;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < '0' || c > '9') return -1;
        }
        long n = Long.parseLong(name);
        // A leading zero, as in "007", is not how a revision is named.
        return n <= Integer.MAX_VALUE && Long.toString(n).equals(name) ? (int) n : -1;
    }

    /** N for a baseline folder "N_baseline", else -1. */
    static int baselineNumber(String name) {
        return name.endsWith(BASELINE) ? revisionNumber(name.substring(0, name.length() - BASELINE.length())) : -1;
    }

    /** The number of a revision or a baseline folder, {@code Integer.MIN_VALUE} for any other name. */
    static int revision(String name) {
        int n = revisionNumber(name);
        if (n < 0) n = baselineNumber(name);
        return n >= 0 ? n : Integer.MIN_VALUE;
    }

    // ---- reading and writing the database

    static boolean hasParts(RocksDB db, byte[] path) {
        try (RocksIterator it = db.newIterator()) {
            return hasParts(it, path);
        }
    }

    static boolean hasParts(RocksIterator it, byte[] path) {
        it.seek(part(path, 0));
        return it.isValid() && isPartOf(it.key(), path);
    }

    /** Whether the directory has its entry, or anything in it. */
    static boolean hasDirectory(RocksDB db, byte[] path) {
        byte[] dir = dirStart(path);
        try (RocksIterator it = db.newIterator()) {
            it.seek(dir);
            return it.isValid() && startsWith(it.key(), dir, dir.length);
        }
    }

    /**
     * The names of the entries right under prefix: the roots for an empty
     * prefix, the entries of a directory for its {@link #dirStart}.
     */
    static Set<String> names(RocksDB db, byte[] prefix, boolean directoriesOnly) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        try (RocksIterator it = db.newIterator()) {
            it.seek(prefix);
            while (it.isValid() && startsWith(it.key(), prefix, prefix.length)) {
                byte[] k = it.key();
                int end = prefix.length;
                while (end < k.length && k[end] != 0 && k[end] != '/') end++;
                if (end == k.length) {
                    // No file part and no directory entry: no name.
                    it.next();
                    continue;
                }
                byte[] name = Arrays.copyOf(k, end);
                if (end == prefix.length) {
                    // The store's own keys, or the directory's own entry: seeks past them.
                    it.seek(k[end] == 0 ? fileEnd(name) : dirEnd(name));
                    continue;
                }
                boolean directory = k[end] == '/';
                if (directory || !directoriesOnly)
                    names.add(new String(k, prefix.length, end - prefix.length, StandardCharsets.UTF_8));
                // Past the file's parts, where a directory of the same name may follow, or past the
                // directory.
                it.seek(directory ? dirEnd(name) : fileEnd(name));
            }
            StoreConversion.checkStatus(it);
        }
        return names;
    }

    /** The file's bytes, or null when it has no part. */
    static byte[] readFile(RocksDB db, byte[] path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long pos = 0;
        boolean any = false;
        try (RocksIterator it = db.newIterator()) {
            for (it.seek(part(path, 0)); it.isValid() && isPartOf(it.key(), path); it.next()) {
                any = true;
                long offset = offsetOf(it.key());
                if (offset > pos)
                    throw new EOFException(new String(path, StandardCharsets.UTF_8) + " has a gap at " + pos
                            + " (its next part is at " + offset + ")");
                byte[] v = it.value();
                // A part that overlaps what is read adds only its tail.
                if (offset + v.length > pos) {
                    int from = (int) (pos - offset);
                    bytes.write(v, from, v.length - from);
                    pos = offset + v.length;
                }
            }
            StoreConversion.checkStatus(it);
        }
        return any ? bytes.toByteArray() : null;
    }

    /** What {@link #copy} copied. */
    static final class Copied {
        final long keys;
        /** The bytes of the values copied. */
        final long bytes;

        Copied(long keys, long bytes) {
            this.keys = keys;
            this.bytes = bytes;
        }
    }

    /**
     * Copies the file's parts and everything under its directory to the same
     * keys with {@code to} in place of {@code from}, leaving out the source
     * keys in [exclude[0], exclude[1]) when exclude is not null.
     */
    static Copied copy(RocksDB db, WriteOptions writeOptions, byte[] from, byte[] to, byte[][] exclude)
            throws RocksDBException {
        long keys = 0;
        long bytes = 0;
        WriteBatch b = new WriteBatch();
        long batched = 0;
        try (RocksIterator it = db.newIterator()) {
            for (byte[][] range : new byte[][][] { { part(from, 0), fileEnd(from) }, { dirStart(from), dirEnd(from) } }) {
                for (it.seek(range[0]); it.isValid() && Arrays.compareUnsigned(it.key(), range[1]) < 0; it.next()) {
                    byte[] k = it.key();
                    if (exclude != null && Arrays.compareUnsigned(k, exclude[0]) >= 0
                            && Arrays.compareUnsigned(k, exclude[1]) < 0)
                        continue;
                    byte[] key = ByteBuffer.allocate(to.length + k.length - from.length)
                            .put(to).put(k, from.length, k.length - from.length).array();
                    byte[] v = it.value();
                    b.put(key, v);
                    keys++;
                    bytes += v.length;
                    batched += key.length + v.length;
                    if (batched >= COPY_BATCH_BYTES) {
                        db.write(writeOptions, b);
                        b.close();
                        b = new WriteBatch();
                        batched = 0;
                    }
                }
            }
            it.status();
            if (b.count() > 0) db.write(writeOptions, b);
        } finally {
            b.close();
        }
        return new Copied(keys, bytes);
    }

    /** Deletes the file's parts and everything under its directory. */
    static void deleteAll(WriteBatch b, byte[] path) throws RocksDBException {
        b.deleteRange(part(path, 0), fileEnd(path));
        b.deleteRange(dirStart(path), dirEnd(path));
    }

    /** RocksDB's options for every open; with minBlobSize above 0, blob files for values of that size or more. */
    static Options options(boolean createIfMissing, long minBlobSize) {
        Options options = new Options().setCreateIfMissing(createIfMissing);
        if (minBlobSize > 0)
            options.setEnableBlobFiles(true).setMinBlobSize(minBlobSize)
                    .setEnableBlobGarbageCollection(true).setBlobGarbageCollectionAgeCutoff(0.25);
        return options;
    }

    // ---- the guard and the closed mark, in the database folder

    enum Guard {
        /** The folder main.state is in place. */
        IN_PLACE,
        /** A main.state file lies there: nothing was written. */
        FILE_STORE_BESIDE
    }

    /**
     * Writes the folder main.state, so that a build without RocksDB support,
     * which reads main.state as a file, fails instead of taking the database
     * for an empty one.
     */
    static Guard writeGuard(Path dbFolder) throws IOException {
        Path guard = dbFolder.resolve(GUARD);
        if (Files.isRegularFile(guard)) return Guard.FILE_STORE_BESIDE;
        Files.createDirectories(guard);
        Files.writeString(guard.resolve(GUARD_README), "This Acorn database is kept in RocksDB, in the folder "
                + RocksStore.FOLDER + " beside this one. main.state is a folder so that a build without RocksDB"
                + " support fails to open the database instead of taking it for an empty one."
                + System.lineSeparator());
        return Guard.IN_PLACE;
    }

    /** Removes the guard folder and what it holds. */
    static void removeGuard(Path dbFolder) throws IOException {
        Path guard = dbFolder.resolve(GUARD);
        if (Files.isDirectory(guard)) StoreConversion.deleteTree(guard);
    }

    /** Writes main.state/closed.txt: which program closed the database, and when. */
    static void writeClosedMark(Path dbFolder, String by) throws IOException {
        Path guard = dbFolder.resolve(GUARD);
        Files.createDirectories(guard);
        Files.writeString(guard.resolve(CLOSED), "The database was closed by " + by + " at "
                + Rollback.format(System.currentTimeMillis()) + "." + System.lineSeparator());
    }

    static void clearClosedMark(Path dbFolder) throws IOException {
        Path guard = dbFolder.resolve(GUARD);
        if (Files.isDirectory(guard)) Files.deleteIfExists(guard.resolve(CLOSED));
    }
}
