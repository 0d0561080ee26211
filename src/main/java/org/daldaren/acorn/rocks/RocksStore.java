package org.daldaren.acorn.rocks;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.rocksdb.AbstractEventListener;
import org.rocksdb.BackgroundErrorReason;
import org.rocksdb.Checkpoint;
import org.rocksdb.FlushOptions;
import org.rocksdb.MutableColumnFamilyOptions;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Status;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.daldaren.acorn.AcornKey;
import org.daldaren.acorn.MainState;
import org.daldaren.acorn.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acorn store kept in a RocksDB database in the {@value #FOLDER} folder of the
 * database folder.
 *
 * Every file is stored as parts keyed by its path and the offset of the part;
 * every directory has an entry of its own. What a purge, rollback or delete
 * removed is compacted away later by a background thread. Blob files are used
 * only when {@code org.daldaren.acorn.rocks.minBlobSize} is set.
 */
public class RocksStore implements Store {

    private static final Logger LOGGER = LoggerFactory.getLogger(RocksStore.class);
    private static final Rollback.Log LOG = new Rollback.Log() {
        @Override public void info(String message) { LOGGER.info(message); }
        @Override public void warn(String message) { LOGGER.warn(message); }
    };

    static {
        if (!"main.state".equals("main.state") || !"head.state".equals("head.state") || !"rocks".equals("rocks")
                || !"README.txt".equals("README.txt"))
            throw new AssertionError("RocksLayout's names of main.state, head.state, rocks or the guard's README differ from Acorn's");
    }

    public static final String FOLDER = "rocks";
    /**
     * The key layout mark written into every database, checked at every open.
     */
    static final String FORMAT = "acorn-rocks-2";

    /**
     * Values of at least this many bytes go into blob files. Zero, the
     * default, turns blob files off; set it with the system property
     * {@code org.daldaren.acorn.rocks.minBlobSize}.
     */
    private static final long MIN_BLOB_SIZE = Long.getLong("org.daldaren.acorn.rocks.minBlobSize", 0L);

    private static final String CSSI = "cssi";

    private final Path dbFolder;
    private final Path dbPath;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Options options;
    private WriteOptions writeOptions;
    /** The listener that logs background errors; closed with the database. */
    private BackgroundErrors backgroundErrors;
    private RocksDB db;
    private volatile boolean opened;
    /** The listing is written only once at close. */
    private final AtomicBoolean listedAtClose = new AtomicBoolean();
    /** The cached result of {@link #pinnedRevisions()}. */
    private volatile Set<Integer> pinned;

    public RocksStore(Path dbFolder) throws IOException {
        this.dbFolder = dbFolder;
        this.dbPath = dbFolder.resolve(FOLDER);
        // Before RocksDB creates anything: a file-store database in the folder is refused.
        refuseFileStoreDatabase();
        long start = System.nanoTime();
        loadNativeLibraryOrClean();
        // created is decided before createDirectories. An existing but empty folder also counts as
        // a new database.
        boolean created = !Files.isDirectory(dbPath) || isEmptyDirectory(dbPath);
        Files.createDirectories(dbPath);
        Options dbOptions = RocksLayout.options(created, MIN_BLOB_SIZE);
        // Background failures are logged when they happen.
        BackgroundErrors listener = new BackgroundErrors(dbPath);
        dbOptions.setListeners(List.of(listener));
        try {
            db = RocksDB.open(dbOptions, dbPath.toString());
        }
        catch (RocksDBException e) {
            // A first open that failed removes what it created, so that a later
            // open does not take it for an existing database.
            dbOptions.close();
            listener.close();
            // Only a database that this open created has its files removed.
            if (created) removeEmptyDatabase(true);
            throw new IOException(openFailure(e), e);
        }
        this.options = dbOptions;
        this.backgroundErrors = listener;
        this.writeOptions = new WriteOptions();
        // The closed mark no longer holds once the database is open.
        try {
            // A failure here is only logged, and the open goes on.
            RocksLayout.clearClosedMark(dbFolder);
        }
        catch (IOException e) {
            LOGGER.warn("Could not delete {}: until the database closes, tools outside the application take it for closed", dbFolder.resolve("main.state").resolve("closed.txt"), e);
        }
        List<byte[][]> owed;
        List<byte[][]> rolledBack;
        try {
            checkFormat();
            // Compaction that was still owed when the last session ended.
            owed = call(OwedCompaction::read);
            // What a pending rollback deleted is compacted as well.
            rolledBack = call(database -> Rollback.consume(database, writeOptions, dbFolder, LOG));
        }
        catch (IOException e) {
            // dispose releases the database, options and listener opened above before the failure
            // is rethrown.
            dispose();
            throw e;
        }
        if (!owed.isEmpty()) {
            LOGGER.info("Compacting what a purge or rollback deleted before the last session ended ({} range(s))", owed.size());
            scheduleCompaction(owed);
        }
        if (!rolledBack.isEmpty()) scheduleCompaction(rolledBack);
        guardAgainstOldBuilds();
        long listing = writeListing("when it opened the database");
        // opened is set only after every step of the open has passed.
        opened = true;
        LOGGER.info("Opened RocksDB store {} in {} ms{}{}",
                dbPath,
                (System.nanoTime() - start) / 1_000_000,
                listing >= 0 ? " (revisions.txt " + listing + " ms)" : "",
                MIN_BLOB_SIZE > 0 ? ", blob files for values of " + MIN_BLOB_SIZE + " bytes or more" : "");
    }

    private void loadNativeLibraryOrClean() throws IOException {
        try { loadNativeLibrary(); }
        catch (IOException | RuntimeException | Error e) {
            // The native library failed before anything was created, so only an empty folder is
            // removed.
            removeEmptyDatabase(false);
            throw e;
        }
    }

    /**
     * Removes the database folder that a failed start left behind.
     *
     * @param ours whether this open created the database; only then are the
     * files in it deleted, otherwise the folder is removed only if it is empty.
     */
    private void removeEmptyDatabase(boolean ours) {
        try {
            if (!Files.isDirectory(dbPath)) return;
            if (ours) {
                try (var s = Files.newDirectoryStream(dbPath)) {
                    for (Path p : s)
                        if (Files.isRegularFile(p)) Files.delete(p);
                }
            }
            // Subfolders are never deleted. A folder that still holds one ends in
            // DirectoryNotEmptyException, which is logged only when ours is true.
            Files.delete(dbPath); // Fails if anything is left in it.
            LOGGER.info("Removed {}, which a start that failed left empty", dbPath);
        }
        catch (DirectoryNotEmptyException e) {
            if (ours) LOGGER.warn("Could not remove {}, which a first open that failed left: it holds more than RocksDB's own files", dbPath);
        }
        catch (IOException e) {
            LOGGER.warn("Could not remove {}, which a start that failed left; delete it, or every later start opens it with RocksDB", dbPath, e);
        }
    }

    private static boolean nativeLoaded;
    private static final NativeLibraries.Log NATIVE_LOG = new NativeLibraries.Log() {
        @Override public void info(String message) { LOGGER.info(message); }
        @Override public void warn(String message) { LOGGER.warn(message); }
    };

    /**
     * Loads RocksDB's native library once, from the folder that
     * {@link NativeLibraries} provides, in Acorn's data area when there is one.
     */
    private static synchronized void loadNativeLibrary() throws IOException {
        // The library is loaded at most once per JVM, and the method is synchronized to guard the
        // flag.
        if (nativeLoaded) return;
        Path dataArea = null;
        try { dataArea = NativeLibraryFolder.dataArea(); }
        // Without the class that gives the data area, none is passed.
        catch (NoClassDefFoundError ignored) { }
        Path folder = NativeLibraries.load(dataArea, NATIVE_LOG);
        RocksDB.loadLibrary(List.of(folder.toString()));
        nativeLoaded = true;
    }

    /**
     * Loads the native library as every open does.
     *
     * @return null when it loads, or else why it does not
     */
    static String nativeLibraryProblem() {
        try {
            loadNativeLibrary();
            return null;
        }
        catch (IOException | RuntimeException | LinkageError e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    private String openFailure(RocksDBException e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        String m = "Could not open the RocksDB database " + dbPath + ": " + message;
        if (message.contains("Corruption") || message.contains("No such file")) m += ". The database is missing files that it lists. A copy of a database folder taken while the application was running can be like this; restore one taken while it was closed. Its newest consistent state can be recovered, losing the latest changes, with java -jar org.daldaren.acorn.rocks_<version>.jar <db folder> salvage";
        else if (message.contains("lock") || message.contains("LOCK")) m += ". Another process has the database open";
        return m;
    }

    /**
     * Writes the guard that keeps builds without RocksDB support from taking
     * this database for an empty one, and warns if a file-store database lies
     * beside it. A failure is only logged.
     */
    private void guardAgainstOldBuilds() {
        try {
            // A file-store database beside this one only causes a warning. The RocksDB database is
            // the one that opens.
            if (RocksLayout.writeGuard(dbFolder) == RocksLayout.Guard.FILE_STORE_BESIDE)
                LOGGER.warn("{} also holds a file-store database (a {} file), maybe written by a build without RocksDB support: the RocksDB database in {} opens, and that one is ignored", dbFolder, "main.state", dbFolder.resolve(FOLDER).getFileName());
        }
        catch (IOException e) {
            LOGGER.warn("Could not write {}: a build without RocksDB support could take this database for an empty one", dbFolder.resolve("main.state"), e);
        }
    }

    /**
     * Logs RocksDB's background errors and the recoveries from them.
     */
    private static final class BackgroundErrors extends AbstractEventListener {

        private final Path dbPath;

        BackgroundErrors(Path dbPath) {
            super(EnabledEventCallback.ON_BACKGROUND_ERROR, EnabledEventCallback.ON_ERROR_RECOVERY_COMPLETED);
            this.dbPath = dbPath;
        }

        @Override public void onBackgroundError(BackgroundErrorReason reason, Status status) {
            // The status may be null, and then empty text stands in for its code and state.
            LOGGER.error("RocksDB store {}: a background {} failed: {} {}. Writes fail until it recovers; if the disk is full, free space", dbPath, reason, status != null ? status.getCodeString() : "", status != null && status.getState() != null ? status.getState() : "");
        }

        @Override public void onErrorRecoveryCompleted(Status oldBackgroundError) {
            LOGGER.warn("RocksDB store {} recovered from a background error ({})", dbPath, oldBackgroundError != null ? oldBackgroundError.getCodeString() : "");
        }
    }

    /**
     * Refuses a folder that holds no RocksDB database but a file-store Acorn
     * database: a main.state file or a revision folder.
     */
    private void refuseFileStoreDatabase() throws IOException {
        // A CURRENT file means that a RocksDB database already exists. No file-store check is made
        // then.
        if (Files.isRegularFile(dbPath.resolve("CURRENT"))) return;
        if (!Files.isDirectory(dbFolder)) return;
        String found = null;
        if (Files.isRegularFile(dbFolder.resolve("main.state"))) found = "main.state";
        else try (var folders = Files.newDirectoryStream(dbFolder, p -> Files.isDirectory(p))) {
            for (Path p : folders) {
                // A folder whose name is a revision marks a file-store database.
                if (RocksLayout.revision(p.getFileName().toString()) != Integer.MIN_VALUE) {
                    found = "revision folder " + p.getFileName();
                    break;
                }
            }
        }
        if (found != null) throw new IOException(dbFolder + " holds a file-store Acorn database (" + found + "), which the RocksDB backend cannot open");
    }

    private static boolean isEmptyDirectory(Path folder) throws IOException {
        try (var files = Files.newDirectoryStream(folder)) {
            return !files.iterator().hasNext();
        }
    }

    /**
     * Checks the key layout mark, and writes it into a database that is still
     * empty.
     *
     * @throws IOException if the database has another key layout, or holds
     * keys without the mark.
     */
    private void checkFormat() throws IOException {
        call(database -> {
            byte[] version = database.get(RocksLayout.FORMAT_KEY);
            // A missing mark is written only when the database holds no keys at all. syncWal makes
            // the mark durable before any other write.
            if (version == null) {
                try (RocksIterator i = database.newIterator()) {
                    i.seekToFirst();
                    if (i.isValid()) throw new IOException(dbPath + " was written by an earlier org.daldaren.acorn.rocks, whose key layout this one cannot read");
                }
                database.put(writeOptions, RocksLayout.FORMAT_KEY, FORMAT.getBytes(StandardCharsets.UTF_8));
                database.syncWal();
            }
            else if (!FORMAT.equals(new String(version, StandardCharsets.UTF_8))) {
                throw new IOException(dbPath + " has key layout " + new String(version, StandardCharsets.UTF_8) + "; this org.daldaren.acorn.rocks reads " + FORMAT);
            }
            return null;
        });
    }

    /**
     * Writes revisions.txt.
     *
     * @return the time it took in ms, or -1 if it could not be written
     */
    private long writeListing(String when) {
        long start = System.nanoTime();
        try {
            call(database -> {
                Rollback.writeListing(database, dbFolder, when);
                return null;
            });
            return (System.nanoTime() - start) / 1_000_000;
        }
        catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not write {}: {}", dbFolder.resolve("revisions.txt"), e.toString());
            return -1;
        }
    }

    /**
     * Thrown by {@link #call} once the store is closed.
     */
    static class StoreClosedException extends IOException {
        private static final long serialVersionUID = 1L;
        StoreClosedException(String message) { super(message); }
    }

    /**
     * Runs an operation on the open database under the read lock; closing
     * takes the write lock.
     */
    <T> T call(Op<T> op) throws IOException {
        // The read lock is held for the whole operation, so dispose cannot close the database
        // while an operation runs.
        lock.readLock().lock();
        try {
            RocksDB d = db;
            if (d == null) throw new StoreClosedException("RocksDB store " + dbPath + " is closed");
            return op.run(d);
        }
        catch (RocksDBException e) {
            // A RocksDBException becomes an IOException that names the database path.
            throw new IOException(e.getMessage() + " (" + dbPath + ")", e);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    interface Op<T> {
        T run(RocksDB db) throws RocksDBException, IOException;
    }

    /**
     * Writes the first length bytes of bytes at offset. A write that comes
     * after the store closed is dropped and logged, at debug level for cssi.
     */
    void write(AcornKeyRocks key, int offset, byte[] bytes, int length, boolean startsAppend) throws IOException {
        try {
            doWrite(key, offset, bytes, length, startsAppend);
        }
        catch (StoreClosedException e) {
            // Writes to cssi are expected after the session ends, so they are logged at debug
            // level. Other writes are logged as warnings.
            if (key.sameName(CSSI)) LOGGER.debug("{}; dropped a write of {} bytes to {} after the session ended", e.getMessage(), length, key.debugLocation());
            else LOGGER.warn("{}; dropped a write of {} bytes to {} after the session ended", e.getMessage(), length, key.debugLocation());
        }
    }

    private void doWrite(AcornKeyRocks key, int offset, byte[] bytes, int length, boolean startsAppend) throws IOException {
        byte[] k = key.pathBytes();
        // A write at offset zero of a revision's head.state also records the revision's time.
        int committing = offset == 0 ? headStateRevision(key) : -1;
        call(database -> {
            // An append that starts over on a file that already has parts clears them in the same
            // batch as the new first part. The file is therefore never seen half replaced.
            if (startsAppend && RocksLayout.hasParts(database, k)) {
                try (WriteBatch b = new WriteBatch()) {
                    b.deleteRange(RocksLayout.part(k, 0), RocksLayout.fileEnd(k));
                    b.put(RocksLayout.part(k, 0), length == bytes.length ? bytes : Arrays.copyOf(bytes, length));
                    putTime(b, committing);
                    database.write(writeOptions, b);
                }
            }
            else if (committing >= 0) {
                // The part and the time go in one batch.
                try (WriteBatch b = new WriteBatch()) {
                    b.put(RocksLayout.part(k, offset), length == bytes.length ? bytes : Arrays.copyOf(bytes, length));
                    putTime(b, committing);
                    database.write(writeOptions, b);
                }
            }
            else {
                byte[] part = RocksLayout.part(k, offset);
                // This put writes only bytes 0 to length - 1, so unlike the batch branches it
                // makes no copy of bytes.
                database.put(writeOptions, part, 0, part.length, bytes, 0, length);
            }
            return null;
        });
    }

    /**
     * The revision number of a head.state directly in a revision folder,
     * otherwise -1.
     */
    static int headStateRevision(AcornKeyRocks key) {
        AcornKeyRocks parent = key.parent();
        // Only a head.state that lies directly in a top-level revision folder counts.
        if (parent == null || parent.parent() != null || !key.sameName("head.state")) return -1;
        return RocksLayout.revisionNumber(parent.getName());
    }

    /**
     * Records the current time for the revision, if there is one.
     */
    private static void putTime(WriteBatch batch, int revision) throws RocksDBException {
        if (revision >= 0) batch.put(RocksLayout.timeKey(revision), RocksLayout.timeValue(System.currentTimeMillis()));
    }

    /**
     * Reads length bytes at offset: from a single part when one starts there
     * and is long enough, otherwise assembled from the parts.
     */
    byte[] read(AcornKeyRocks key, long offset, int length) throws IOException {
        byte[] k = key.pathBytes();
        return call(database -> {
            byte[] v = database.get(RocksLayout.part(k, offset));
            // This is the fast path. A single part that starts exactly at offset and holds at
            // least length bytes answers the read without an iterator.
            if (v == null || v.length < length) return assemble(database, key, offset, length);
            return v.length == length ? v : Arrays.copyOf(v, length);
        });
    }

    private static byte[] assemble(RocksDB database, AcornKeyRocks key, long offset, int length) throws IOException {
        byte[] k = key.pathBytes();
        byte[] result = new byte[length];
        long end = offset + length;
        long pos = offset;
        boolean any = false;
        try (RocksIterator it = database.newIterator()) {
            // This finds the last part that starts at or before offset, since that part may cover
            // offset. If no such part belongs to this file, the read starts from the file's first
            // part.
            it.seekForPrev(RocksLayout.part(k, offset));
            if (!it.isValid() || !RocksLayout.isPartOf(it.key(), k)) it.seek(RocksLayout.part(k, 0));
            while (pos < end && it.isValid() && RocksLayout.isPartOf(it.key(), k)) {
                any = true;
                long partOffset = RocksLayout.offsetOf(it.key());
                // A part that starts beyond the position read so far leaves a gap, so assembly
                // stops there and the read ends in an EOFException.
                if (partOffset > pos) break;
                byte[] v = it.value();
                long partEnd = partOffset + v.length;
                if (partEnd > pos) {
                    long to = Math.min(partEnd, end);
                    // Both casts fit in an int. pos lies inside the current part, so pos -
                    // partOffset is below v.length, and pos - offset and to - pos are at most
                    // length.
                    System.arraycopy(v, (int) (pos - partOffset), result, (int) (pos - offset), (int) (to - pos));
                    pos = to;
                }
                it.next();
            }
        }
        if (pos < end) {
            // No part at all means that the file does not exist.
            if (!any && !RocksLayout.hasParts(database, k)) throw new NoSuchFileException(key.debugLocation());
            throw new EOFException("Read of " + length + " bytes at " + offset + " from " + key.debugLocation() + " ends at " + pos);
        }
        return result;
    }

    /**
     * The length of the file, from its last part.
     */
    long length(AcornKeyRocks key) throws IOException {
        byte[] k = key.pathBytes();
        return call(database -> {
            try (RocksIterator it = database.newIterator()) {
                // fileEnd sorts after every part of the file, so the iterator lands on the last
                // part. For example, a last part at offset 4096 holding 100 bytes gives a length
                // of 4196.
                it.seekForPrev(RocksLayout.fileEnd(k));
                if (it.isValid() && RocksLayout.isPartOf(it.key(), k)) return RocksLayout.offsetOf(it.key()) + it.value().length;
                throw new NoSuchFileException(key.debugLocation());
            }
        });
    }

    boolean exists(AcornKeyRocks key) throws IOException {
        byte[] k = key.pathBytes();
        return call(database ->
            RocksLayout.hasParts(database, k) || RocksLayout.hasDirectory(database, k));
    }

    void ensureDirectory(AcornKeyRocks key) throws IOException {
        call(database -> {
            // The key and all its ancestors.
            try (WriteBatch b = new WriteBatch()) {
                for (AcornKeyRocks k = key; k != null; k = k.parent())
                    b.put(RocksLayout.dirStart(k.pathBytes()), new byte[0]);
                database.write(writeOptions, b);
            }
            return null;
        });
    }

    void deleteIfExists(AcornKeyRocks key) throws IOException {
        byte[] k = key.pathBytes();
        int retired = headStateRevision(key);
        call(database -> {
            try (WriteBatch b = new WriteBatch(); RocksIterator it = database.newIterator()) {
                it.seek(RocksLayout.part(k, 0));
                while (it.isValid() && RocksLayout.isPartOf(it.key(), k)) {
                    b.delete(it.key());
                    it.next();
                }
                // The revision's time goes with its head.state.
                if (retired >= 0 && b.count() > 0) b.delete(RocksLayout.timeKey(retired));
                byte[] dir = RocksLayout.dirStart(k);
                it.seek(dir);
                // The directory's own entry is found first. Any further key under the same prefix
                // is an entry inside it.
                if (it.isValid() && RocksLayout.startsWith(it.key(), dir, dir.length)) {
                    it.next();
                    // A directory that still holds entries is not deleted.
                    if (it.isValid() && RocksLayout.startsWith(it.key(), dir, dir.length))
                        throw new DirectoryNotEmptyException(key.debugLocation());
                    b.delete(dir);
                }
                if (b.count() > 0) {
                    database.write(writeOptions, b);
                    // The WAL is synced only when the batch held something to delete.
                    database.syncWal();
                }
            }
            return null;
        });
    }

    void deleteAll(AcornKeyRocks key) throws IOException {
        byte[] k = key.pathBytes();
        // Deleting a revision folder deletes the revision's time too.
        int revision = key.parent() == null ? RocksLayout.revisionNumber(key.getName()) : -1;
        call(database -> {
            try (WriteBatch b = new WriteBatch()) {
                b.deleteRange(RocksLayout.part(k, 0), RocksLayout.fileEnd(k));
                b.deleteRange(RocksLayout.dirStart(k), RocksLayout.dirEnd(k));
                if (revision >= 0) b.delete(RocksLayout.timeKey(revision));
                database.write(writeOptions, b);
            }
            return null;
        });
    }

    int countChildren(AcornKeyRocks key) throws IOException {
        byte[] prefix = RocksLayout.dirStart(key.pathBytes());
        return call(database -> RocksLayout.names(database, prefix, false).size());
    }

    void copy(AcornKeyRocks from, AcornKeyRocks to) throws IOException {
        byte[] src = from.pathBytes();
        byte[] dst = to.pathBytes();
        call(database -> {
            // A copy that moved no keys means that the source does not exist.
            if (RocksLayout.copy(database, writeOptions, src, dst, null).keys == 0) throw new NoSuchFileException(from.debugLocation());
            return null;
        });
    }

    void move(AcornKeyRocks from, AcornKeyRocks to) throws IOException {
        // The copy and the delete are separate batches. The WAL is synced only after both are
        // done.
        copy(from, to);
        deleteAll(from);
        syncWal();
    }

    void saveAtomically(AcornKeyRocks key, byte[]... parts) throws IOException {
        byte[] k = key.pathBytes();
        int committing = headStateRevision(key);
        call(database -> {
            try (WriteBatch b = new WriteBatch()) {
                b.deleteRange(RocksLayout.part(k, 0), RocksLayout.fileEnd(k));
                long offset = 0;
                for (byte[] p : parts) {
                    // Empty parts are skipped so that no two parts start at the same offset. For
                    // example, parts of 3, 0 and 5 bytes become keys at offsets 0 and 3, with a
                    // length of 8.
                    if (p.length == 0) continue;
                    b.put(RocksLayout.part(k, offset), p);
                    offset += p.length;
                }
                // An empty file keeps one empty part, so that it exists.
                if (offset == 0) b.put(RocksLayout.part(k, 0), new byte[0]);
                putTime(b, committing);
                database.write(writeOptions, b);
                // The WAL is synced before this method returns.
                database.syncWal();
            }
            return null;
        });
    }

    void syncWal() throws IOException {
        call(database -> {
            database.syncWal();
            return null;
        });
    }

    @Override
    public void ensureExists() throws IOException {
        // Nothing to do: the constructor creates the database.
    }

    @Override
    public AcornKey rootKey(String name) {
        return new AcornKeyRocks(this, null, name);
    }

    @Override
    public Stream<AcornKey> directories() throws IOException {
        List<AcornKey> result = new ArrayList<>();
        // An empty prefix lists the names at the top level.
        for (String name : call(database -> RocksLayout.names(database, new byte[0], true)))
            result.add(rootKey(name));
        return result.stream();
    }

    @Override
    public void tryPurgeDirectory(AcornKey key, MainState mainState) {
        int revision = RocksLayout.revision(key.getName());
        // Only revision folders older than headDir - 1 are purged. For example, with headDir 10
        // the folders 9 and up stay, and 8 and below go. A name that is not a revision is never
        // purged.
        if (revision == Integer.MIN_VALUE || revision >= mainState.headDir - 1) return;
        AcornKeyRocks k = (AcornKeyRocks) key;
        try {
            LOGGER.info("purge deletes " + k.debugLocation());
            deleteAll(k);
            byte[] path = k.pathBytes();
            // Compacted later in the background, together with the other purged revisions.
            schedulePurgeCompaction(RocksLayout.part(path, 0), RocksLayout.dirEnd(path));
        }
        catch (IOException e) {
            LOGGER.error("purge could not delete " + k.debugLocation(), e);
        }
    }

    /**
     * Deletes the keys in one batch. Nothing is deleted if a key belongs to a
     * pinned revision, or if a directory would still hold entries that are not
     * deleted with it.
     */
    @Override
    public void delete(Collection<? extends AcornKey> keys) throws IOException {
        if (keys.isEmpty()) return;
        List<AcornKeyRocks> rocksKeys = new ArrayList<>(keys.size());
        for (AcornKey k : keys) {
            if (!(k instanceof AcornKeyRocks) || ((AcornKeyRocks) k).store() != this)
                throw new IllegalArgumentException(k + " is not a key of " + this);
            rocksKeys.add((AcornKeyRocks) k);
        }
        // Checked before anything is deleted.
        Set<Integer> pins = null;
        for (AcornKeyRocks k : rocksKeys) {
            // Pins are read only when there is a key to check. They come from the cache after the
            // first read.
            if (pins == null) pins = pinnedRevisions();
            int pinnedRevision = pinnedRevisionOf(k, pins);
            if (pinnedRevision >= 0) throw new IOException("Refused to delete " + k.debugLocation() + ": revision " + pinnedRevision + " is pinned, as a rollback archive goes on it (Store.pinnedRevisions). Nothing was deleted.");
        }
        Set<String> roots = new LinkedHashSet<>();
        call(database -> {
            try (WriteBatch b = new WriteBatch(); RocksIterator it = database.newIterator()) {
                Set<String> files = new HashSet<>();
                Set<String> directories = new HashSet<>();
                for (AcornKeyRocks rocksKey : rocksKeys) {
                    byte[] path = rocksKey.pathBytes();
                    boolean deleted = false;
                    // The open iterator is reused, so that checking for parts needs no second
                    // iterator.
                    if (RocksLayout.hasParts(it, path)) {
                        b.deleteRange(RocksLayout.part(path, 0), RocksLayout.fileEnd(path));
                        files.add(rocksKey.path());
                        int retired = headStateRevision(rocksKey);
                        if (retired >= 0) b.delete(RocksLayout.timeKey(retired));
                        deleted = true;
                    }
                    byte[] dir = RocksLayout.dirStart(path);
                    it.seek(dir);
                    if (it.isValid() && RocksLayout.startsWith(it.key(), dir, dir.length)) {
                        it.next();
                        // Every entry in the directory must be deleted by an earlier key.
                        while (it.isValid() && RocksLayout.startsWith(it.key(), dir, dir.length)) {
                            // Entries are accepted only when an earlier key in the same call
                            // deleted them. Children must therefore come before their directory in
                            // keys, or the whole batch is refused.
                            if (!deletedBefore(it.key(), files, directories))
                                throw new DirectoryNotEmptyException(rocksKey.debugLocation() + " (it would still hold " + new String(it.key(), StandardCharsets.UTF_8).replace('\0', ' ').trim() + "). Nothing was deleted.");
                            it.next();
                        }
                        b.delete(dir);
                        directories.add(rocksKey.path());
                        // A top-level directory that is a revision folder also takes the
                        // revision's time with it.
                        if (rocksKey.parent() == null) {
                            int revision = RocksLayout.revisionNumber(rocksKey.getName());
                            if (revision >= 0) b.delete(RocksLayout.timeKey(revision));
                        }
                        deleted = true;
                    }
                    if (deleted) roots.add(rocksKey.root().getName());
                }
                if (b.count() > 0) {
                    database.write(writeOptions, b);
                    database.syncWal();
                }
            }
            return null;
        });
        // The roots of what was deleted are compacted later in the background.
        if (!roots.isEmpty()) {
            List<byte[][]> ranges = new ArrayList<>();
            for (String root : roots) {
                byte[] path = RocksLayout.path(root);
                // Each range runs from the root's first part key to the end of its directory
                // entries.
                ranges.add(new byte[][] {RocksLayout.part(path, 0), RocksLayout.dirEnd(path)});
            }
            scheduleCompaction(ranges);
        }
    }

    /**
     * Whether an entry of a directory belongs to a file or directory deleted
     * earlier in the same batch: a part key ends in a zero byte and eight
     * offset bytes, a directory entry in '/'.
     */
    private static boolean deletedBefore(byte[] key, Set<String> files, Set<String> directories) {
        // A part key is the path, a zero byte and eight offset bytes, so the zero sits nine bytes
        // from the end. For example, path "a/b" gives a 12-byte part key with the zero at index 3,
        // and the path is the first 3 bytes.
        int n = key.length;
        if (n >= 9 && key[n - 9] == 0)
            return files.contains(new String(key, 0, n - 9, StandardCharsets.UTF_8));
        if (n >= 1 && key[n - 1] == '/')
            return directories.contains(new String(key, 0, n - 1, StandardCharsets.UTF_8));
        return false;
    }

    /**
     * The pinned revision that k is the folder, head.state or cssi of;
     * otherwise -1.
     */
    private static int pinnedRevisionOf(AcornKeyRocks k, Set<Integer> pins) {
        // Without pins, no key is refused.
        if (pins.isEmpty()) return -1;
        AcornKeyRocks parent = k.parent();
        String revisionName = parent == null ? k.getName()
                : parent.parent() == null && (k.sameName("head.state") || k.sameName(CSSI)) ? parent.getName() : null;
        int n = revisionName != null ? RocksLayout.revisionNumber(revisionName) : -1;
        return n >= 0 && pins.contains(n) ? n : -1;
    }

    /**
     * The revisions that rollback archives are based on; read once and cached.
     */
    public Set<Integer> pinnedRevisions() throws IOException {
        Set<Integer> p = pinned;
        // Two threads can both read the pins at first. Both store the same set, so the cache stays
        // consistent.
        if (p == null) pinned = p = call(Archives::pinnedBases);
        return p;
    }

    private final Object compactionLock = new Object();
    /** The range that purges deleted, merged into one; {@code null} when there is none. */
    private byte[] compactBegin, compactEnd;
    /** The ranges that rollbacks and deletes deleted. */
    private final List<byte[][]> compactRanges = new ArrayList<>();
    /** The ranges being compacted right now; they stay recorded as owed until it ends. */
    private final List<byte[][]> compacting = new ArrayList<>();
    private ScheduledExecutorService compactor;
    private ScheduledFuture<?> pendingCompaction;
    private boolean compactionClosed;

    /**
     * Widens the pending purge range to cover begin to end.
     */
    private void schedulePurgeCompaction(byte[] begin, byte[] end) {
        synchronized (compactionLock) {
            // The pending purge range is one span, from the smallest begin to the largest end of
            // all purges so far.
            if (compactBegin == null || Arrays.compareUnsigned(begin, compactBegin) < 0) compactBegin = begin;
            if (compactEnd == null || Arrays.compareUnsigned(end, compactEnd) > 0) compactEnd = end;
            persistOwedLocked();
            scheduleCompactionLocked();
        }
    }

    /**
     * Adds ranges that a rollback or delete deleted to the pending compaction.
     */
    private void scheduleCompaction(List<byte[][]> ranges) {
        synchronized (compactionLock) {
            compactRanges.addAll(ranges);
            persistOwedLocked();
            scheduleCompactionLocked();
        }
    }

    /** The compaction runs after a delay; a newer request postpones it. */
    private void scheduleCompactionLocked() {
        if (compactionClosed) return;
        if (compactor == null) {
            // The compactor thread is a daemon, so it does not keep the JVM running.
            compactor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "RocksDB purge compaction " + dbPath);
                t.setDaemon(true);
                return t;
            });
        }
        // cancel(false) does not interrupt a compaction that is already running. Each new request
        // moves the pending run another PURGE_COMPACTION_DELAY_MS ahead, so purges that keep
        // coming less than a second apart keep postponing it.
        if (pendingCompaction != null) pendingCompaction.cancel(false);
        pendingCompaction = compactor.schedule(this::compactPurged, PURGE_COMPACTION_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Lets one compaction run at a time; dispose runs one as well.
     */
    private final Object compactionRunLock = new Object();

    private static final long PURGE_COMPACTION_DELAY_MS = 1000;

    private void compactPurged() {
        // dispose calls compactPurged directly. This lock makes that call wait for a compaction
        // already running on the compactor thread.
        synchronized (compactionRunLock) { compactPurgedNow(); }
    }

    private void compactPurgedNow() {
        byte[] begin, end;
        List<byte[][]> ranges;
        synchronized (compactionLock) {
            begin = compactBegin;
            end = compactEnd;
            compactBegin = compactEnd = null;
            ranges = new ArrayList<>(compactRanges);
            compactRanges.clear();
            // Still recorded as owed while the compaction runs.
            if (begin != null) compacting.add(new byte[][] {begin, end});
            compacting.addAll(ranges);
        }
        List<byte[][]> failed = new ArrayList<>();
        if (begin != null) {
            List<byte[][]> purged = List.<byte[][]>of(new byte[][] {begin, end});
            if (!compact(purged, "purge")) failed.addAll(purged);
        }
        if (!ranges.isEmpty() && !compact(ranges, "a rollback or a delete"))
            failed.addAll(ranges);
        synchronized (compactionLock) {
            // What failed stays owed.
            compacting.clear();
            // Failed ranges are persisted but not rescheduled. The next open reads them back and
            // compacts them then.
            compactRanges.addAll(failed);
            persistOwedLocked();
        }
    }

    /**
     * Records in the database what is still to be compacted, so that the next
     * open compacts it. Called holding {@link #compactionLock}.
     */
    private void persistOwedLocked() {
        List<byte[][]> owed = new ArrayList<>(compactRanges);
        owed.addAll(compacting);
        if (compactBegin != null) owed.add(new byte[][] {compactBegin, compactEnd});
        try {
            call(database -> {
                OwedCompaction.write(database, writeOptions, owed);
                return null;
            });
        }
        catch (IOException e) {
            // The owed record is kept in memory, so a failed write only loses it for the next
            // session.
            LOGGER.debug("Could not record the compaction owed in {}", dbPath, e);
        }
    }

    /**
     * Compacts the ranges; with blob files, it also collects the garbage of
     * all blob files while it runs.
     *
     * @return whether the compaction succeeded
     */
    private boolean compact(List<byte[][]> ranges, String what) {
        long start = System.nanoTime();
        try {
            call(database -> {
                if (MIN_BLOB_SIZE <= 0) {
                    for (byte[][] r : ranges) database.compactRange(r[0], r[1]);
                    return null;
                }
                // The cutoff of 1.0 makes the compaction collect garbage from all blob files, not
                // only the oldest ones. The finally block sets it back to 0.25 even when a
                // compaction fails.
                database.setOptions(MutableColumnFamilyOptions.builder().setBlobGarbageCollectionAgeCutoff(1.0).build());
                try {
                    for (byte[][] r : ranges) database.compactRange(r[0], r[1]);
                    return null;
                }
                finally {
                    database.setOptions(MutableColumnFamilyOptions.builder().setBlobGarbageCollectionAgeCutoff(0.25).build());
                }
            });
            LOGGER.info("Compacted what {} deleted in {} ms ({})", what, (System.nanoTime() - start) / 1_000_000, statistics());
            return true;
        }
        catch (IOException e) {
            LOGGER.warn("Could not compact what " + what + " deleted; the next open tries again", e);
            return false;
        }
    }

    /**
     * Writes a RocksDB checkpoint of the database into target, which must not
     * hold a database already, and the guard beside it.
     */
    @Override
    public void backup(Path target) throws IOException {
        Path rocks = target.resolve(FOLDER);
        // A target that already holds a RocksDB folder or a main.state is refused before anything
        // is written.
        if (Files.exists(rocks) || Files.exists(target.resolve("main.state")))
            throw new IOException(target + " holds a database already; a backup goes into a folder of its own");
        long start = System.nanoTime();
        Files.createDirectories(target);
        call(database -> {
            try (Checkpoint checkpoint = Checkpoint.create(database)) {
                checkpoint.createCheckpoint(rocks.toString());
            }
            return null;
        });
        RocksLayout.writeGuard(target);
        LOGGER.info("Checkpoint of RocksDB store {} into {} in {} ms", dbPath, rocks, (System.nanoTime() - start) / 1_000_000);
    }

    public String statistics() {
        try {
            return call(database ->
                    "sst " + mb(database.getLongProperty("rocksdb.total-sst-files-size"))
                    + " MB, live data ~" + mb(database.getLongProperty("rocksdb.estimate-live-data-size"))
                    + " MB, memtables " + mb(database.getLongProperty("rocksdb.cur-size-all-mem-tables"))
                    + " MB, blob files " + mb(database.getLongProperty("rocksdb.total-blob-file-size"))
                    + " MB, keys ~" + database.getLongProperty("rocksdb.estimate-num-keys"));
        }
        catch (IOException e) {
            return e.getMessage();
        }
    }

    private static String mb(long bytes) {
        // For example, 1572864 bytes is shown as 1.5.
        return String.format("%.1f", bytes / (1024.0 * 1024.0));
    }

    /**
     * Writes the listing, runs the pending compaction, flushes and closes the
     * database, and marks it closed if it closed cleanly.
     */
    @Override
    public void dispose() {
        // compareAndSet writes the listing at most once, even if dispose runs twice. opened is
        // still false when a failed constructor calls dispose, so no listing is written then.
        long listing = opened && listedAtClose.compareAndSet(false, true) ? writeListing("when it closed the database") : -1;
        ScheduledExecutorService c;
        synchronized (compactionLock) {
            if (pendingCompaction != null) pendingCompaction.cancel(false);
            c = compactor;
            compactor = null;
            compactionClosed = true;
        }
        // The cancelled compaction runs here, before the database closes.
        if (c != null) {
            c.shutdown();
            compactPurged();
        }
        // The write lock waits until every call in progress has left its read lock. Once db is
        // null, later calls throw StoreClosedException.
        lock.writeLock().lock();
        try {
            if (db == null) return;
            long start = System.nanoTime();
            // The flush waits until the memtables are on disk. If the flush fails, a WAL sync
            // still keeps the writes for replay.
            try (FlushOptions fo = new FlushOptions().setWaitForFlush(true)) {
                db.flush(fo);
            }
            catch (RocksDBException e) {
                LOGGER.error("Could not flush RocksDB store {} at close; its log is replayed at the next open", dbPath, e);
                try { db.syncWal(); }
                catch (RocksDBException e1) { LOGGER.error("Could not sync the log of RocksDB store {}", dbPath, e1); }
            }
            String statistics = statistics();
            // The closed mark is written only when the store finished opening and main.state has
            // parts. A failed closeE also withholds it.
            boolean closedCleanly = opened && RocksLayout.hasParts(db, RocksLayout.path("main.state"));
            try {
                db.closeE();
            }
            catch (RocksDBException e) {
                closedCleanly = false;
                LOGGER.error("Could not close RocksDB store {} cleanly", dbPath, e);
            }
            // With db null, a later write is dropped and logged by write. A second dispose returns
            // at the null check.
            db = null;
            if (closedCleanly) {
                try {
                    RocksLayout.writeClosedMark(dbFolder, RocksStore.class.getSimpleName());
                }
                catch (IOException e) {
                    LOGGER.warn("Could not write {}: tools outside the application take the closed database for one that was not closed", dbFolder.resolve("main.state").resolve("closed.txt"), e);
                }
            }
            writeOptions.close();
            options.close();
            if (backgroundErrors != null) backgroundErrors.close();
            LOGGER.info("Closed RocksDB store {} in {} ms ({}){}", dbPath, (System.nanoTime() - start) / 1_000_000, statistics,
                    listing >= 0 ? ", revisions.txt " + listing + " ms" : "");
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    String debugLocation(String path) {
        return dbPath + ":" + path;
    }

    @Override
    public String toString() {
        return "store:rocks:" + dbPath;
    }

}
