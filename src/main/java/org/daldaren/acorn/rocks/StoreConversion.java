/*
 * Moves an Acorn database between a folder of plain files and a RocksDB database in its rocks
 * subfolder, in either direction, and repairs a rocks folder that RocksDB will not open. A run
 * takes the folder's lock file through DatabaseLock and sends RocksDB's logs to a ToolLog
 * directory. It builds the new store in a working folder inside the database folder, renames it
 * in, and only then moves the old store aside with moveAside; conversions first read every file
 * back against a length and CRC32 recorded while writing it. In RocksDB a file is kept as parts of
 * at most PART bytes under keys from RocksLayout made of its slash-separated path and the part's
 * offset; keys starting with 0x00 hold records such as FORMAT_KEY and CONVERTED_KEY. Each command
 * can be run again after it stopped part-way and completes what the folder shows was left, and a
 * dry run changes nothing in the database folder for good.
 */
package org.daldaren.acorn.rocks;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.rocksdb.FlushOptions;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * Converts an Acorn database between the file store and RocksDB, and salvages a RocksDB
 * database that does not open.
 *
 * <p>A conversion moves the old store's entries to a folder beside the database folder
 * ({@code <name>.file-store-yyyyMMdd-HHmmss}, resp. {@code <name>.rocks-yyyyMMdd-HHmmss})
 * rather than deleting them.</p>
 */
final class StoreConversion {

    /**
     * No instances: every entry point is a static method, and the lock, log and batch helpers are
     * nested classes.
     */
    private StoreConversion() {}

    /** Stopping with a reason and an exit code. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Refused(int code, String message) {
            // The exit code is CANNOT_OPEN when the database is missing, in use or will not open,
            // and REFUSED when the tool refuses to go on.
            super(message);
            this.code = code;
        }
    }

    // to rocks ////////////////////////////////////////////////////////////////////////////////////

    /** The entries of a file-store database: {@code main.state}, the revision folders and the recovery folder. */
    static List<Path> fileStoreEntries(Path db) throws IOException {
        // Only names that pass the test below are collected; anything else in the folder is left
        // out, so the list is empty for a folder that is not a file store.
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(db)) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                // main.state counts only as a regular file and the other names only as
                // directories, so a file named like a revision folder, or a directory named
                // main.state, is not an entry.
                if (name.equals("main.state") ? Files.isRegularFile(p)
                        : Files.isDirectory(p) && (RocksLayout.revision(name) != Integer.MIN_VALUE
                           || name.equals("recovery")))
                    entries.add(p);
            }
        }
        // Sorted in Path order, so entries are written, sized and named in messages in the same
        // order on every run.
        Collections.sort(entries);
        return entries;
    }

    /** Converts the file-store database in {@code db} to {@code db/rocks}. */
    static void toRocks(Path db, boolean dryRun, PrintStream out) throws Refused, IOException, RocksDBException {
        // A root has no sibling folder for the old store, so it is refused before anything else is
        // looked at.
        checkRoot(db);
        Path rocks = db.resolve("rocks");
        // A rocks folder already here means an earlier run got as far as the rename into rocks/;
        // finishToRocks checks and completes that run instead of converting again.
        if (Files.isDirectory(rocks)) { finishToRocks(db, dryRun, out); return; }

        List<Path> entries = fileStoreEntries(db);
        // No entries at all means the folder is not a file store, which is reported as CANNOT_OPEN
        // rather than REFUSED.
        if (entries.isEmpty())
            throw new Refused(RevisionTool.CANNOT_OPEN,
                    "RocksTool: " + db + " holds no file-store Acorn database: no "
                    + "main.state file and no revision folders");

        // With dryRun the lock is only a probe that locks an existing lock file and creates none.
        // The lock and the log directory stay held over every step and move below.
        try (DatabaseLock lock = DatabaseLock.take(db, dryRun);
             ToolLog log = new ToolLog()) {
            // Checked under the lock: a file store whose main.state lags its newest valid revision
            // is refused before anything is written.
            checkClosedCleanly(db);
            // checkVolume creates and removes a probe folder beside the database; it is skipped in
            // a dry run.
            checkVolume(db, dryRun);
            Path temp = db.resolve(CONVERTING_ROCKS);
            long[] size = size(entries);
            // Needs twice the file store's bytes plus MARGIN; a rocks.converting left by a stopped
            // run is deleted below and so counts as reclaimable. Example: a 1,000 MiB store needs
            // 2,064 MiB, and with 300 MiB left over, 1,764 MiB free is enough.
            requireSpace(db, 2 * size[1] + MARGIN, size[1], treeSize(temp));

            out.println("Converting the file-store database in " + db + " to RocksDB: "
                    + size[0] + " files, " + mib(size[1]) + " MiB, in " + entries.size() + " entries");
            if (dryRun) { out.println("dry run: nothing converted"); return; }

            long start = System.nanoTime();
            // Whatever a stopped run left in the working folder is removed, so RocksDB creates a
            // fresh database there.
            deleteTree(temp);
            Map<String, long[]> written = new LinkedHashMap<>(); // path ->{ size, CRC } for the read-back
            // Opened with createIfMissing. Writes skip the write-ahead log, so nothing is durable
            // until the waited flush further down. Resources close in reverse order: batch, write
            // options, database, options.
            try (Options options = log.options(true);
                 RocksDB rdb = RocksDB.open(options, temp.toString());
                 WriteOptions wo = new WriteOptions().setDisableWAL(true);
                 Batch b = new Batch(rdb, wo)) {
                // Written first; checkFormat and recover accept only a database whose FORMAT_KEY
                // holds exactly this text.
                b.put(RocksLayout.FORMAT_KEY, "acorn-rocks-2".getBytes(StandardCharsets.UTF_8));
                for (Path entry : entries) {
                    String name = entry.getFileName().toString();
                    // main.state is the only regular file among the entries and is stored under
                    // its own name; revision folders and recovery are walked with all their
                    // subfolders.
                    if (Files.isRegularFile(entry)) putFile(b, name, entry, written);
                    else putTree(b, name, entry, written);
                    // The parts keep only bytes, so each revision folder's head.state modification
                    // time is stored under a time key; setCommitTimes puts it back on the file in
                    // a conversion to files.
                    int revision = RocksLayout.revisionNumber(name);
                    Path head = entry.resolve("head.state");
                    if (revision >= 0 && Files.isRegularFile(head))
                        b.put(RocksLayout.timeKey(revision),
                              RocksLayout.timeValue(Files.getLastModifiedTime(head).toMillis()));
                }
                // CONVERTED_KEY starts with 0x00, so export and size(RocksDB) pass over it like
                // the format key.
                b.put(CONVERTED_KEY, ("from the file store, " + LocalDateTime.now())
                        .getBytes(StandardCharsets.UTF_8));
                // Writes the last, partly filled batch; Batch.close drops whatever is still
                // queued.
                b.flush();
                // With the WAL disabled, this waited flush puts the memtables into table files
                // before the read-back and before the folder is renamed into place.
                try (FlushOptions fo = new FlushOptions().setWaitForFlush(true)) { rdb.flush(fo); }
                // The whole key range is compacted before the read-back, so the verification reads
                // what compaction left.
                rdb.compactRange();
                // A mismatch throws out of the try, so the rename below is never reached and
                // rocks.converting stays for the next run to delete.
                verifyRocks(rdb, written);
            }

            // From this rename on rocks/ exists, so a run that stops later goes through
            // finishToRocks next time.
            Files.move(temp, rocks, StandardCopyOption.ATOMIC_MOVE);
            Path backup;
            try {
                // The file store's entries leave only after rocks/ is in place, and the guard and
                // closed mark are written only after they are gone.
                backup = moveAside(db, entries, "file-store");
                RocksLayout.writeGuard(db);
                RocksLayout.writeClosedMark(db, "convert-to-rocksdb");
            } catch (IOException e) {
                throw new IOException("The conversion is in effect, " + rocks + " is the database now,"
                        + " but moving the file store's entries out of the way failed: " + e
                        + ". Run convert-to-rocksdb again to finish", e);
            }
            out.println("Converted in " + ((System.nanoTime() - start) / 1_000_000) + " ms,"
                    + " every file read back and compared. The file store's entries are in " + backup
                    + ": delete it when the converted database works.");
        }
    }

    /**
     * Refuses a file-store database whose {@code main.state} is missing, unreadable, or older
     * than its newest revision with a valid {@code head.state}.
     */
    private static void checkClosedCleanly(Path db) throws Refused, IOException {
        Path mainState = db.resolve("main.state");
        // headDir stays -1 when main.state is missing; any negative value from headDirOf is
        // treated the same way below.
        int headDir = Files.isRegularFile(mainState) ? Revisions.headDirOf(Files.readAllBytes(mainState)) : -1;
        int newest = -1;
        // Every directory is examined whatever its name; one whose name gives a negative
        // revisionNumber can never raise newest above -1.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(db, Files::isDirectory)) {
            for (Path p : ds) {
                int n = RocksLayout.revisionNumber(p.getFileName().toString());
                Path head = p.resolve("head.state");
                // newest ends as the highest revision whose head.state exists and passes
                // validHeadState; invalid heads do not count.
                if (n > newest && Files.isRegularFile(head) && Revisions.validHeadState(Files.readAllBytes(head)))
                    newest = n;
            }
        }
        // Refuses when main.state is unreadable or when some revision numbered headDir or above
        // has a valid head.state. Example: headDir 7 with valid heads up to 6 passes; a valid
        // head.state in revision 7 refuses.
        if (headDir < 0 || newest > headDir - 1)
            throw new Refused(RevisionTool.REFUSED,
                    "RocksTool: " + db + " was not closed cleanly: " + (headDir < 0
                            ? "it has no readable main.state"
                            : "main.state (headDir " + headDir + ") is older than"
                              + " revision " + newest)
                    + ". Start the application on it once and stop it, then convert. Nothing was changed");
    }

    /**
     * Finishes a conversion that stopped after moving {@code rocks/} in: the file store's entries
     * beside it are moved aside if they hold the same files.
     */
    private static void finishToRocks(Path db, boolean dryRun, PrintStream out) throws Refused, IOException {
        // Only the file-store entries matter here; with none, rocks/ alone is the database.
        List<Path> entries = fileStoreEntries(db);
        if (entries.isEmpty()) {
            out.println(db + " holds a RocksDB database already: nothing to convert");
            return;
        }
        // No checkClosedCleanly here: the entries are compared file by file with rocks/ instead.
        try (DatabaseLock lock = DatabaseLock.take(db, dryRun);
             ToolLog log = new ToolLog()) {
            checkVolume(db, dryRun);
            String difference;
            // Opened read-only and without creating anything, for the comparison only.
            try (Options options = log.options(false);
                 RocksDB rdb = openReadOnly(options, db.resolve("rocks"))) {
                checkFormat(rdb, db.resolve("rocks"));
                difference = differenceFromRocks(rdb, db, entries);
            }
            // A file absent from rocks/ or different there means the entries are not a leftover
            // copy; the run stops without moving either store.
            if (difference != null)
                throw new Refused(RevisionTool.REFUSED,
                        "RocksTool: " + db + " holds two databases: a RocksDB one in "
                        + "rocks/, which opens, and a file-store one beside it ("
                        + names(entries) + "), which is not a copy of it: " + difference
                        + ". Keep one: move the other out of the folder. Nothing was changed");
            out.println("Finishing the conversion of " + db + ": the file store's entries beside "
                    + "rocks/ (" + names(entries) + ") hold the same files; moving them aside");
            if (dryRun) { out.println("dry run: nothing moved"); return; }
            // Moved aside only after the full comparison; the guard and closed mark follow as at
            // the end of toRocks.
            Path backup = moveAside(db, entries, "file-store");
            RocksLayout.writeGuard(db);
            RocksLayout.writeClosedMark(db, "convert-to-rocksdb");
            out.println("Done. The file store's entries are in " + backup
                    + ": delete it when the converted database works.");
        }
    }

    /**
     * Walks one entry folder: each directory, the top one included, gets a directory key, and each
     * file goes through putFile under its path relative to the database folder.
     */
    private static void putTree(Batch b, String root, Path dir, Map<String, long[]> written) throws IOException {
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) throws IOException {
                String path = relative(root, dir, d);
                // Written for every directory, so empty ones are recorded too. Visitor methods may
                // throw only IOException, so RocksDB failures are wrapped.
                try { b.put(RocksLayout.dirStart(path.getBytes(StandardCharsets.UTF_8)), new byte[0]); }
                catch (RocksDBException e) { throw new IOException(e); }
                return FileVisitResult.CONTINUE;
            }
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
                try { putFile(b, relative(root, dir, f), f, written); }
                catch (RocksDBException e) { throw new IOException(e); }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static String relative(String root, Path dir, Path p) {
        // Gives the database-relative path with '/' separators on any platform, and the directory
        // itself maps to root alone. Example: root "12", dir .../db/12 and p .../db/12/a/b.bin
        // give "12/a/b.bin".
        String r = dir.relativize(p).toString().replace('\\', '/');
        return r.isEmpty() ? root : root + "/" + r;
    }

    /**
     * readNBytes fills the whole buffer except at the end of the file, so every part but the last
     * has PART bytes. Example: 150,000 bytes give parts at offsets 0, 65,536 and 131,072, of
     * 65,536, 65,536 and 18,928 bytes.
     */
    private static void putFile(Batch b, String path, Path file, Map<String, long[]> written)
            throws IOException, RocksDBException {
        byte[] p = path.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        long offset = 0;
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[PART];
            for (int n; (n = in.readNBytes(buffer, 0, PART)) > 0;) {
                // each part gets an array of its own: the buffer is read into again
                byte[] v = n == PART ? buffer.clone() : Arrays.copyOf(buffer, n);
                b.put(RocksLayout.part(p, offset), v);
                // The CRC runs over the parts in offset order, the same order verifyRocks reads
                // them back in.
                crc.update(v);
                offset += n;
            }
        }
        // An empty file still gets one empty part at offset 0, so it exists in the database and
        // reads back as zero bytes.
        if (offset == 0) b.put(RocksLayout.part(p, 0), new byte[0]);
        // Recorded under the same path string that verifyRocks turns back into a key.
        written.put(path, new long[] { offset, crc.getValue() });
    }

    /** Reads every written file back from the database and compares its length and CRC. */
    private static void verifyRocks(RocksDB rdb, Map<String, long[]> written) throws IOException {
        // One iterator serves every file: each is found by seeking to its first part and read
        // until the keys stop belonging to it.
        try (RocksIterator it = rdb.newIterator()) {
            for (Map.Entry<String, long[]> entry : written.entrySet()) {
                byte[] p = entry.getKey().getBytes(StandardCharsets.UTF_8);
                CRC32 crc = new CRC32();
                long length = 0;
                it.seek(RocksLayout.part(p, 0));
                while (it.isValid() && RocksLayout.isPartOf(it.key(), p)) {
                    // Each part's offset must equal the bytes read so far, so a missing or shifted
                    // part fails here rather than only in the CRC.
                    if (RocksLayout.offsetOf(it.key()) != length)
                        throw new IOException("Converted " + entry.getKey() + " has a gap at " + length);
                    byte[] v = it.value();
                    crc.update(v);
                    length += v.length;
                    it.next();
                }
                // isValid turns false both at the end and on a read error; checkStatus tells them
                // apart and throws for the error.
                checkStatus(it);
                // Both totals must match what putFile recorded; the message shows both sides.
                if (length != entry.getValue()[0] || crc.getValue() != entry.getValue()[1])
                    throw new IOException("Converted " + entry.getKey() + " reads back as " + length
                            + " bytes, CRC " + Long.toHexString(crc.getValue()) + ", not " + entry.getValue()[0]
                            + " bytes, CRC " + Long.toHexString(entry.getValue()[1]));
            }
        }
    }

    /** The first file-store file missing from, or different in, the RocksDB database at {@code rocks/}. */
    private static String differenceFromRocks(RocksDB rdb, Path db, List<Path> entries) throws IOException {
        // Looks up every regular file under the entries by its database-relative path; the first
        // missing or different one ends the search.
        for (Path f : regularFiles(entries)) {
            String path = db.relativize(f).toString().replace('\\', '/');
            byte[] stored = RocksLayout.readFile(rdb, path.getBytes(StandardCharsets.UTF_8));
            if (stored == null) return path + " is not in the RocksDB database";
            // The size test comes first, so a file of another length is not read into memory.
            if (Files.size(f) != stored.length || !Arrays.equals(Files.readAllBytes(f), stored))
                return path + " differs from the RocksDB database's";
        }
        // null means every file of the entries is in rocks/ with the same bytes; files found only
        // in rocks/ are not looked for.
        return null;
    }

    // to files ///////////////////////////////////////////////////////////////////////////////////

    /** Converts the RocksDB database in {@code db/rocks} to file-store entries beside it. */
    static void toFiles(Path db, boolean dryRun, PrintStream out) throws Refused, IOException, RocksDBException {
        checkRoot(db);
        Path rocks = db.resolve("rocks");
        // Without rocks/, a folder that already holds file-store entries needs nothing, which also
        // covers a rerun after a finished conversion; otherwise there is no database to convert.
        if (!Files.isDirectory(rocks)) {
            if (!fileStoreEntries(db).isEmpty()) {
                out.println(db + " holds a file-store database already: nothing to convert");
                return;
            }
            throw new Refused(RevisionTool.CANNOT_OPEN,
                    "RocksTool: " + db + " holds no RocksDB Acorn database: it has no rocks folder");
        }
        // Checked before the lock is taken, so a pending rollback request stops the run before
        // anything is touched.
        if (Files.exists(db.resolve("rollback.txt")))
            throw new Refused(RevisionTool.REFUSED,
                    "RocksTool: " + db.resolve("rollback.txt") + " asks for a rollback,"
                    + " which the next start of the application carries out: start it once, or"
                    + " delete the request, before converting");

        try (DatabaseLock lock = DatabaseLock.take(db, dryRun);
             ToolLog log = new ToolLog()) {
            checkVolume(db, dryRun);
            long start = System.nanoTime();
            Path temp = db.resolve(CONVERTING_FILES);
            Map<String, long[]> written = new LinkedHashMap<>(); // path ->{ size, CRC }
            // found holds file-store entries already beside rocks/, such as those a stopped run
            // moved in; they are compared with the export and moved aside, never overwritten.
            List<Path> found = fileStoreEntries(db);
            try (Options options = log.options(false);
                 RocksDB rdb = dryRun ? openReadOnly(options, rocks) : open(options, rocks)) {
                checkFormat(rdb, rocks);
                // Each name RocksLayout.names gives for the empty prefix is checked for something
                // standing at that place in the database folder.
                for (String name : RocksLayout.names(rdb, new byte[0], false)) {
                    Path target = db.resolve(name);
                    // A target counts as cleared when it is one of the found entries, which go
                    // aside before the export moves in, or when it is main.state standing as a
                    // directory.
                    boolean cleared = found.contains(target) || name.equals("main.state") && Files.isDirectory(target);
                    // With NOFOLLOW_LINKS a dangling symbolic link counts as in the way too.
                    if (!cleared && Files.exists(target, LinkOption.NOFOLLOW_LINKS))
                        throw new Refused(RevisionTool.REFUSED,
                                "RocksTool: " + target + " is in the way of the database's " + name
                                + ": move it out of the database folder. Nothing was changed");
                }
                // Example for the space check below: 1,000 MiB of parts need 1,000 + 100 + 64 =
                // 1,164 MiB, less whatever files.converting already holds.
                long[] size = size(rdb);
                // the export plus a tenth and a margin; what a stopped run left counts as free space
                requireSpace(db, size[1] + size[1] / 10 + MARGIN, size[1], treeSize(temp));

                out.println("Converting the RocksDB database in " + db + " to the file store: "
                        + size[0] + " files, " + mib(size[1]) + " MiB");
                if (dryRun) { out.println("dry run: nothing converted"); return; }

                deleteTree(temp); // a run stopped before the rename
                // Export and setCommitTimes run while the database is open; the read-back below
                // runs after it is closed.
                export(rdb, temp, written);
                setCommitTimes(rdb, temp);
            }
            // Reads every exported file back from disk against the length and CRC that export
            // recorded.
            verifyFiles(temp, written);
            // Found entries must be exact copies of the export; otherwise the export is deleted
            // and the run stops before anything in the folder moves.
            String difference = differenceFromExport(db, found, temp);
            if (difference != null) {
                deleteTree(temp);
                throw new Refused(RevisionTool.REFUSED,
                        "RocksTool: " + db + " holds two databases: a RocksDB one in rocks"
                        + "/, which opens, and a file-store one beside it (" + names(found)
                        + "), which is not a copy of it: " + difference
                        + ". Keep one: move the other out of the folder. Nothing was changed");
            }
            List<Path> exported = new ArrayList<>();
            // The top level of the export: these are the entries that move into the database
            // folder.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(temp)) {
                for (Path p : ds) exported.add(p);
            }
            // Boolean.compare sorts false before true, so main.state moves in last, after every
            // other exported entry.
            exported.sort((a, b) -> Boolean.compare(a.getFileName().toString().equals("main.state"),
                                                   b.getFileName().toString().equals("main.state")));
            // a file store found beside rocks/ goes aside before the exported entries move in
            Path foundBackup = found.isEmpty() ? null : moveAside(db, found, "file-store-found");
            // The guard that toRocks and finishToRocks write is removed before the exported
            // entries arrive.
            RocksLayout.removeGuard(db);
            // Each top-level entry is renamed atomically on its own; a failure part-way leaves the
            // rest in files.converting.
            for (Path p : exported) Files.move(p, db.resolve(p.getFileName().toString()), StandardCopyOption.ATOMIC_MOVE);
            // Files.delete removes only an empty directory, so this also confirms every entry
            // moved out.
            Files.delete(temp);

            // rocks/ goes aside together with revisions.txt and the two rollback result files,
            // whichever exist.
            List<Path> rocksEntries = new ArrayList<>();
            rocksEntries.add(rocks);
            for (String name : new String[] { "revisions.txt", "rollback.done.txt", "rollback.failed.txt" })
                if (Files.exists(db.resolve(name))) rocksEntries.add(db.resolve(name));
            Path backup;
            try { backup = moveAside(db, rocksEntries, "rocks"); }
            catch (IOException e) {
                throw new IOException("The file store is complete in " + db + ", but moving " + rocks
                        + " out of the way failed: " + e
                        + ". Until it is moved, the RocksDB database opens: run convert-to-files again to finish", e);
            }
            out.println("Converted in " + ((System.nanoTime() - start) / 1_000_000) + " ms,"
                    + " every file read back and compared. The RocksDB database is in " + backup
                    + ": delete it when the converted database works."
                    + (foundBackup != null ? " The copy of the file store that an earlier run had"
                            + " moved in is in " + foundBackup + "." : ""));
        }
    }

    /**
     * Writes every file of the database into {@code temp}, part by part in key order, and records
     * each file's length and CRC in {@code written}. A gap between parts is an error.
     */
    private static void export(RocksDB rdb, Path temp, Map<String, long[]> written) throws IOException {
        // One channel follows the file whose parts are being read: opened when the path differs
        // from the key before, closed when it changes again; pos counts the bytes of that file
        // written so far.
        Files.createDirectories(temp);
        String current = null;
        FileChannel channel = null;
        CRC32 crc = null;
        long pos = 0;
        try (RocksIterator it = rdb.newIterator()) {
            for (it.seekToFirst(); it.isValid(); it.next()) {
                byte[] k = it.key();
                // Keys starting with 0x00 belong to the store and the tool, like FORMAT_KEY and
                // CONVERTED_KEY. They are not files.
                if (k.length == 0 || k[0] == 0x00) continue;
                // A file part ends in nine bytes, a 0x00 byte and eight more, with the path before
                // them; any key not of that shape must be a directory key ending in '/'.
                if (k.length <= 9 || k[k.length - 9] != 0x00) {
                    if (k[k.length - 1] != '/')
                        throw new IOException("A key of no known shape in the RocksDB database: " + printable(k));
                    // The trailing '/' is cut off and the rest is resolved name by name inside
                    // temp, creating the directory with its parents.
                    Files.createDirectories(resolve(temp, new String(k, 0, k.length - 1, StandardCharsets.UTF_8)));
                    continue;
                }
                String path = new String(k, 0, k.length - 9, StandardCharsets.UTF_8);
                long offset = RocksLayout.offsetOf(k);
                if (!path.equals(current)) {
                    // The previous file is forced to disk and closed before its totals are
                    // recorded; written keeps the order in which files were finished.
                    if (channel != null) { forceAndClose(channel); channel = null;
                        written.put(current, new long[] { pos, crc.getValue() }); }
                    Path f = resolve(temp, path);
                    Files.createDirectories(f.getParent());
                    // CREATE_NEW fails instead of overwriting, so the export stops if a path turns
                    // up again after another file's keys.
                    channel = FileChannel.open(f, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                    crc = new CRC32();
                    current = path;
                    pos = 0;
                }
                byte[] v = it.value();
                // A part starting beyond pos leaves bytes that no part covers, and the export
                // stops.
                if (offset > pos)
                    throw new IOException("RocksDB file " + path + " has a gap at " + pos
                            + " (its next part is at " + offset + ")");
                long end = offset + v.length;
                // A part may overlap what is written: only its bytes from pos on are written and
                // counted, and a part lying wholly inside is skipped. Example: pos 100, offset 64
                // and a 64-byte part ending at 128 give from 36 and 28 bytes written.
                if (end > pos) {
                    // pos - offset lies between 0 and v.length here, so the cast to int loses
                    // nothing.
                    int from = (int) (pos - offset);
                    ByteBuffer buffer = ByteBuffer.wrap(v, from, v.length - from);
                    while (buffer.hasRemaining()) channel.write(buffer); // a write may take less than asked
                    crc.update(v, from, v.length - from);
                    pos = end;
                }
            }
            // An iterator error ends the loop like the end of the data; checkStatus turns it into
            // an IOException before the last file is recorded.
            checkStatus(it);
            // The last file has no later path change, so it is finished here.
            if (channel != null) { forceAndClose(channel); channel = null;
                written.put(current, new long[] { pos, crc.getValue() }); }
        } finally {
            // An open channel reaches this point only when something threw; the file is then
            // closed without forcing.
            if (channel != null) channel.close();
        }
    }

    private static void forceAndClose(FileChannel channel) throws IOException {
        // force(true) also writes the file's metadata, and the channel is closed even when forcing
        // fails.
        try { channel.force(true); } finally { channel.close(); }
    }

    /** Every head.state takes the commit time of its revision. */
    private static void setCommitTimes(RocksDB rdb, Path temp) throws IOException {
        // Each revision number from RocksLayout.times names a top-level folder of the export; only
        // a head.state that exists there takes the time.
        for (Map.Entry<Integer, Long> t : RocksLayout.times(rdb).entrySet()) {
            Path head = temp.resolve(Integer.toString(t.getKey())).resolve("head.state");
            if (Files.isRegularFile(head))
                Files.setLastModifiedTime(head, FileTime.fromMillis(t.getValue()));
        }
    }

    /**
     * Splits on '/' and resolves one name at a time below temp, refusing empty, '.' and '..'
     * names; a leading or doubled '/' and an empty path yield an empty name and are refused too.
     */
    private static Path resolve(Path temp, String path) throws IOException {
        Path p = temp;
        for (String name : path.split("/")) {
            if (name.isEmpty() || name.equals(".") || name.equals(".."))
                throw new IOException("Not a name for a file: \"" + name + "\" in " + path);
            p = p.resolve(name);
        }
        return p;
    }

    private static void verifyFiles(Path temp, Map<String, long[]> written) throws IOException {
        // One buffer serves every file; each file is read to its end and checked against the
        // length and CRC that export recorded.
        byte[] buffer = new byte[PART];
        for (Map.Entry<String, long[]> entry : written.entrySet()) {
            CRC32 crc = new CRC32();
            long length = 0;
            try (InputStream in = Files.newInputStream(resolve(temp, entry.getKey()))) {
                for (int n; (n = in.read(buffer)) > 0;) { crc.update(buffer, 0, n); length += n; }
            }
            if (length != entry.getValue()[0] || crc.getValue() != entry.getValue()[1])
                throw new IOException("Exported " + entry.getKey() + " reads back as " + length
                        + " bytes, not " + entry.getValue()[0]);
        }
    }

    /** The first file of the found file store that the export lacks or holds otherwise. */
    private static String differenceFromExport(Path db, List<Path> found, Path temp) throws IOException {
        // Each found file is looked up at the same relative path in the export; Files.mismatch
        // returns -1 only when both hold the same bytes.
        for (Path f : regularFiles(found)) {
            String path = db.relativize(f).toString().replace('\\', '/');
            Path exported = resolve(temp, path);
            if (!Files.isRegularFile(exported)) return path + " is not in the RocksDB database";
            if (Files.mismatch(f, exported) != -1) return path + " differs from the RocksDB database's";
        }
        return null;
    }

    // salvage /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Repairs a {@code rocks/} that RocksDB cannot open, on a copy: best-efforts recovery brings
     * the copy to the newest revision with a valid head.state, then the copy replaces
     * {@code rocks/}, which is moved aside.
     */
    static void salvage(Path db, boolean dryRun, PrintStream out) throws Refused, IOException {
        checkRoot(db);
        Path rocks = db.resolve("rocks");
        // rocks.salvaging holds the repaired copy, and salvage.done.txt marks that the copy is
        // complete and about to replace rocks/.
        Path work = db.resolve(SALVAGING);
        Path done = db.resolve(SALVAGED);

        try (DatabaseLock lock = DatabaseLock.take(db, dryRun);
             ToolLog log = new ToolLog()) {
            // No rocks/ but both a working copy and the marker means a run stopped after moving
            // rocks/ aside, so the copy moves in to finish; without both there is nothing to
            // salvage.
            if (!Files.isDirectory(rocks)) {
                if (!(Files.isDirectory(work) && Files.isRegularFile(done)))
                    throw new Refused(RevisionTool.CANNOT_OPEN,
                            "RocksTool: " + db + " holds no RocksDB Acorn database: it has no rocks folder");
                out.println("Finishing the salvage of " + db + ", which stopped before it moved"
                        + " the salvaged database in");
                if (dryRun) { out.println("dry run: nothing moved"); return; }
                Files.move(work, rocks, StandardCopyOption.ATOMIC_MOVE);
                Files.delete(done);
                out.println("Done: " + rocks + " is the salvaged database. The next start of the"
                        + " application takes Acorn's rollback path.");
                return;
            }
            checkVolume(db, dryRun);
            // Leftovers of a stopped run are discarded while rocks/ exists; if rocks/ is already
            // the salvaged copy, it opens below and nothing more happens.
            if (!dryRun) { deleteTree(work); Files.deleteIfExists(done); }

            // A dry run probes with a read-only open, a real run with a read-write one.
            String failure = openFailure(log, rocks, dryRun);
            if (failure == null) {
                out.println(db + " opens as it is: nothing to salvage");
                return;
            }
            out.println(rocks + " does not open: " + failure);
            // Matched in lower case, so the checks do not depend on how RocksDB capitalises its
            // message.
            String lower = failure.toLowerCase(Locale.ROOT);
            // RocksDB reports a database held by another process as a lock failure; salvaging it
            // would copy a database in use. The word is matched whole, so that "block" in a
            // corruption message is not taken for it.
            if (lower.matches("(?s).*\\block\\b.*"))
                throw new Refused(RevisionTool.CANNOT_OPEN, "RocksTool: the database in " + db + " is in use:"
                        + " stop the application first");
            // Only failures whose text mentions corruption or a missing file go on to the repair;
            // any other reason is refused before a copy is made.
            if (!lower.contains("corrupt") && !lower.contains("no such file")
                    && !lower.contains("cannot find") && !lower.contains("does not exist")
                    && !lower.contains("missing"))
                throw new Refused(RevisionTool.REFUSED,
                        "RocksTool: salvage repairs a database that lists files it does not have,"
                        + " and this one fails to open for another reason. Nothing was changed");

            // A dry run repairs a copy of its own under rocks.salvage-dry-run, leaves
            // rocks.salvaging alone, and deletes the copy afterwards.
            Path target = dryRun ? db.resolve(SALVAGE_DRY_RUN) : work;
            long size = treeSize(rocks);
            // Needs room for one copy of rocks/ plus MARGIN, counting a leftover copy at the
            // target as reclaimable.
            requireSpace(db, size + MARGIN, size, treeSize(target));
            String result;
            // Any failure inside deletes the copy before rethrowing; rocks/ is not touched until
            // the marker is written, so a Refused gets "Nothing was changed" appended.
            try {
                deleteTree(target);
                // copyTree leaves out RocksDB's LOCK file and forces each copied file to disk;
                // recover then works on the copy only.
                copyTree(rocks, target);
                result = recover(log, target);
            } catch (Refused e) { deleteQuietly(target); throw new Refused(e.code, e.getMessage() + ". Nothing was changed"); }
            catch (IOException | RuntimeException e) { deleteQuietly(target); throw e; }
            if (dryRun) {
                deleteQuietly(target);
                out.println("dry run: salvaging would leave " + result + ". Nothing changed");
                return;
            }
            // The synced marker goes down before the two moves: a run stopped between them leaves
            // no rocks/ but the copy and the marker, which the first branch above completes.
            writeSynced(done, "salvaged " + LocalDateTime.now() + System.lineSeparator());
            // rocks/ is kept whole in a new folder beside the database folder, named with
            // rocks-broken and the time.
            Path backup = besideDatabase(db, "rocks-broken");
            Files.createDirectories(backup);
            Files.move(rocks, backup.resolve("rocks"), StandardCopyOption.ATOMIC_MOVE);
            Files.move(work, rocks, StandardCopyOption.ATOMIC_MOVE);
            Files.delete(done);
            out.println("Salvaged: the database now has " + result + ". The database as it was"
                    + " is in " + backup + ". The next start of the application takes Acorn's"
                    + " rollback path to that head, and rebuilds the indexes.");
        }
    }

    /** The failure from opening {@code rocks}, or null when it opens. Closes before returning. */
    private static String openFailure(ToolLog log, Path rocks, boolean readOnly) {
        // createIfMissing is false, so a folder without a database reports an error instead of
        // becoming a new one; an opened database is closed at once.
        try (Options options = log.options(false);
             RocksDB rdb = readOnly ? RocksDB.openReadOnly(options, rocks.toString())
                                    : RocksDB.open(options, rocks.toString())) {
            return null;
        } catch (RocksDBException e) {
            // The message can be null, and toString is used then, so a null return only ever means
            // the database opened.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Opens {@code folder} with best-efforts recovery, finds the newest revision with a valid
     * head.state and deletes main.state, so that Acorn rolls back to that revision. Returns a
     * description of the result.
     */
    private static String recover(ToolLog log, Path folder) throws Refused, IOException {
        // Best-efforts recovery opens with whatever files are present; the other options come from
        // ToolLog without createIfMissing.
        try (Options options = log.options(false).setBestEffortsRecovery(true);
             RocksDB rdb = RocksDB.open(options, folder.toString())) {
            byte[] format = rdb.get(RocksLayout.FORMAT_KEY);
            // What remains must still carry this store's format key, or there is nothing of this
            // store to roll back to.
            if (format == null || !"acorn-rocks-2".equals(new String(format, StandardCharsets.UTF_8)))
                throw new Refused(RevisionTool.REFUSED, "RocksTool: nothing to salvage:"
                        + " what remains is not a database of this store");
            // newest is the highest revision number among the names; head is the highest whose
            // head.state reads and passes validHeadState. Example: revisions 3, 4 and 5, with 5's
            // head.state failing validHeadState, give newest 5 and head 4.
            int newest = -1, head = -1;
            for (String name : RocksLayout.names(rdb, new byte[0], true)) {
                int n = RocksLayout.revisionNumber(name);
                if (n < 0) continue;
                newest = Math.max(newest, n);
                // A head.state is read only for a revision above the best valid one found so far.
                if (n > head) {
                    byte[] h;
                    try { h = RocksLayout.readFile(rdb, RocksLayout.path(name, "head.state")); }
                    catch (IOException e) { h = null; } // an unreadable head.state counts as invalid
                    if (Revisions.validHeadState(h)) head = n;
                }
            }
            if (head < 0)
                throw new Refused(RevisionTool.REFUSED, "RocksTool: nothing to salvage:"
                        + " no revision with a valid head.state remains");
            byte[] mainState = RocksLayout.path("main.state");
            // deleteRange removes keys from its start key up to but not including its end key, so
            // every part of main.state goes.
            rdb.deleteRange(RocksLayout.part(mainState, 0), RocksLayout.fileEnd(mainState));
            // The waited flush writes the deletion into table files before the database closes.
            try (FlushOptions fo = new FlushOptions().setWaitForFlush(true)) { rdb.flush(fo); }
            return "revision " + head + " as its newest committed one (revision folders up to "
                    + newest + " remain)";
        } catch (RocksDBException e) {
            throw new Refused(RevisionTool.REFUSED, "RocksTool: even best-efforts recovery cannot open "
                    + folder + ": " + e.getMessage());
        }
    }

    // helpers /////////////////////////////////////////////////////////////////////////////////////

    private static void copyTree(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) throws IOException {
                // Each directory is created under to before its contents are visited, resolved by
                // the relative path's string.
                Files.createDirectories(to.resolve(from.relativize(d).toString()));
                return FileVisitResult.CONTINUE;
            }
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
                // RocksDB's LOCK file is not copied; opening the copy creates its own.
                if (!f.getFileName().toString().equals("LOCK")) {
                    Path t = to.resolve(from.relativize(f).toString());
                    // COPY_ATTRIBUTES keeps modification times; without REPLACE_EXISTING the copy
                    // fails on an existing target, which the deleteTree before the copy clears
                    // away.
                    Files.copy(f, t, StandardCopyOption.COPY_ATTRIBUTES);
                    // Each copied file is opened again only to force its bytes to disk.
                    try (FileChannel c = FileChannel.open(t, StandardOpenOption.WRITE)) { c.force(true); }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Creates or truncates {@code file}, writes {@code text} and syncs it to the disk. */
    private static void writeSynced(Path file, String text) throws IOException {
        try (FileChannel c = FileChannel.open(file, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            // write may take fewer bytes than asked, so it loops; force(true) then syncs data and
            // metadata.
            ByteBuffer b = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
            while (b.hasRemaining()) c.write(b);
            c.force(true);
        }
    }

    /**
     * Both openers turn any RocksDBException into CANNOT_OPEN with RocksDB's message.
     */
    private static RocksDB open(Options options, Path rocks) throws Refused {
        try { return RocksDB.open(options, rocks.toString()); }
        catch (RocksDBException e) {
            throw new Refused(RevisionTool.CANNOT_OPEN, "RocksTool: cannot open " + rocks + ": " + e.getMessage());
        }
    }

    private static RocksDB openReadOnly(Options options, Path rocks) throws Refused {
        try { return RocksDB.openReadOnly(options, rocks.toString()); }
        catch (RocksDBException e) {
            throw new Refused(RevisionTool.CANNOT_OPEN, "RocksTool: cannot open " + rocks + ": " + e.getMessage());
        }
    }

    /**
     * A read error is CANNOT_OPEN; an absent or other format key is REFUSED, naming the layout
     * found.
     */
    private static void checkFormat(RocksDB rdb, Path rocks) throws Refused {
        byte[] format;
        try { format = rdb.get(RocksLayout.FORMAT_KEY); }
        catch (RocksDBException e) { throw new Refused(RevisionTool.CANNOT_OPEN, "RocksTool: cannot read " + rocks + ": " + e.getMessage()); }
        if (format == null || !"acorn-rocks-2".equals(new String(format, StandardCharsets.UTF_8)))
            throw new Refused(RevisionTool.REFUSED, "RocksTool: " + rocks + " has key layout "
                    + (format == null ? "none" : new String(format, StandardCharsets.UTF_8))
                    + "; this tool reads acorn-rocks-2");
    }

    /**
     * RocksIterator reports read errors only through status, so this is called after each
     * iteration ends.
     */
    static void checkStatus(RocksIterator it) throws IOException {
        try { it.status(); }
        catch (RocksDBException e) { throw new IOException("Reading the RocksDB database failed: " + e.getMessage(), e); }
    }

    /** Refuses the root of a drive: the old store goes into a folder beside the database folder. */
    private static void checkRoot(Path db) throws Refused {
        // getParent is null for a root and also for a relative path of a single name, and
        // getFileName is null for a root, so each of these is refused.
        if (db.getParent() == null || db.getFileName() == null)
            throw new Refused(RevisionTool.REFUSED, "RocksTool: " + db
                    + " is the root of a drive. The tool keeps the old store in a folder beside the"
                    + " database folder, so that must be a folder of its own");
    }

    /** Moving the old store beside the database needs the database folder and its parent on one volume. */
    private static void checkVolume(Path db, boolean dryRun) throws Refused, IOException {
        if (dryRun) return;
        // A real probe: a temporary directory made inside the database folder is renamed
        // atomically beside it, as moveAside will rename the old store. Example: folder data and
        // probe move-probe123 give data.move-probe123.
        Path probe = Files.createTempDirectory(db, "move-probe");
        Path beside = db.resolveSibling(db.getFileName() + "." + probe.getFileName());
        // Only an atomic move the file system refuses is taken to mean another volume; the probe
        // inside the folder is then removed.
        try { Files.move(probe, beside, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException e) {
            Files.deleteIfExists(probe);
            throw new Refused(RevisionTool.REFUSED, "RocksTool: " + db + " is on another volume than "
                    + db.getParent() + " (a junction, or a mount point): the old store cannot be"
                    + " moved beside it. Convert the folder it leads to");
        }
        // On success the probe is removed from its place beside the folder.
        Files.deleteIfExists(beside);
    }

    private static long[] size(List<Path> entries) throws IOException {
        long[] s = new long[] { 0, 0 }; // { files, bytes }
        // Regular files under every entry are counted and their sizes added, subfolders included.
        for (Path p : regularFiles(entries)) { s[0]++; s[1] += Files.size(p); }
        return s;
    }

    private static long[] size(RocksDB rdb) throws IOException {
        long[] s = new long[] { 0, 0 };
        String current = null;
        try (RocksIterator it = rdb.newIterator()) {
            for (it.seekToFirst(); it.isValid(); it.next()) {
                byte[] k = it.key();
                // Keys starting with 0x00 and keys without the part shape, such as directory keys,
                // are skipped; a new file is counted each time the path differs from the previous
                // part's.
                if (k.length <= 9 || k[0] == 0x00 || k[k.length - 9] != 0x00) continue;
                String path = new String(k, 0, k.length - 9, StandardCharsets.UTF_8);
                if (!path.equals(current)) { s[0]++; current = path; }
                s[1] += it.value().length;
            }
            checkStatus(it);
        }
        return s;
    }

    /**
     * Files.walk includes each entry itself, so a regular-file entry such as main.state is
     * returned too; the list keeps entry order, then walk order.
     */
    private static List<Path> regularFiles(List<Path> entries) throws IOException {
        List<Path> files = new ArrayList<>();
        for (Path entry : entries) {
            try (Stream<Path> walk = Files.walk(entry)) {
                for (Path p : (Iterable<Path>) walk::iterator)
                    if (Files.isRegularFile(p)) files.add(p);
            }
        }
        return files;
    }

    private static long treeSize(Path p) throws IOException {
        // A missing path counts as 0 bytes, so there is nothing to reclaim when no stopped run
        // left a folder.
        if (!Files.exists(p)) return 0;
        long s = 0;
        for (Path f : regularFiles(List.of(p))) s += Files.size(f);
        return s;
    }

    private static void requireSpace(Path db, long needed, long size, long reclaim) throws Refused, IOException {
        // needed is compared with the usable space plus what deleting leftovers will free; size
        // appears only in the message.
        long free = Files.getFileStore(db).getUsableSpace();
        if (free + reclaim < needed)
            throw new Refused(RevisionTool.REFUSED, "RocksTool: this needs about " + mib(needed)
                    + " MiB free on the drive of " + db + " (the database is " + mib(size) + " MiB);"
                    + " " + mib(free) + " MiB is free"
                    + (reclaim > 0 ? ", and " + mib(reclaim) + " MiB more once what a stopped run"
                       + " left is deleted" : ""));
    }

    /** The old store's entries, beside the database: a directory per conversion, never a deletion. */
    private static Path moveAside(Path db, List<Path> entries, String kind) throws IOException {
        // Each entry is moved atomically on its own; if one move fails, the entries before it are
        // already in the backup folder.
        Path backup = besideDatabase(db, kind);
        Files.createDirectories(backup);
        for (Path e : entries) Files.move(e, backup.resolve(e.getFileName().toString()), StandardCopyOption.ATOMIC_MOVE);
        return backup;
    }

    private static Path besideDatabase(Path db, String kind) {
        // Example: folder data and kind rocks give data.rocks-yyyyMMdd-HHmmss with the current
        // time; if that exists, -2 is appended, then -3, until a name is free.
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path backup = db.resolveSibling(db.getFileName() + "." + kind + "-" + time);
        for (int i = 2; Files.exists(backup); i++) backup = db.resolveSibling(db.getFileName() + "." + kind + "-" + time + "-" + i);
        return backup;
    }

    /**
     * Files go first and each directory after its contents; a missing path is nothing to do, and
     * an error listing a directory is rethrown.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
            public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException { if (exc != null) throw exc; Files.delete(d); return FileVisitResult.CONTINUE; }
        });
    }

    /**
     * Swallows any deletion failure; used on paths being given up, such as a failed salvage copy
     * or the log directory.
     */
    private static void deleteQuietly(Path p) { try { deleteTree(p); } catch (IOException ignored) {} }

    private static String names(List<Path> entries) {
        List<String> n = new ArrayList<>();
        for (Path e : entries) n.add(e.getFileName().toString());
        return String.join(", ", n);
    }

    /**
     * String.format uses the default locale, so the decimal separator may be a comma. Example:
     * 1,572,864 bytes give 1.5.
     */
    private static String mib(long bytes) { return String.format("%.1f", bytes / (1024.0 * 1024.0)); }

    private static String printable(byte[] k) {
        StringBuilder s = new StringBuilder();
        // Bytes from space to tilde stay characters and all others become \xNN in lower-case hex;
        // & 0xff maps a negative byte to 0x80 to 0xff. Example: 'a', 0x00, 0xc3 give a\x00\xc3.
        for (byte b : k)
            s.append(b >= ' ' && b < 0x7f ? Character.toString((char) b)
                                          : String.format("\\x%02x", b & 0xff));
        return s.toString();
    }

    /**
     * The lock file of the database folder, held through a run so that a running application and
     * the tool do not work on one database together. A lock file this lock created is deleted on close.
     */
    static final class DatabaseLock implements AutoCloseable {
        private final Path file;
        private final FileChannel channel;
        private final FileLock lock;
        private final boolean created; // this lock created the file

        private DatabaseLock(Path file, FileChannel channel, FileLock lock, boolean created) {
            this.file = file;
            this.channel = channel;
            this.lock = lock;
            this.created = created;
        }

        /**
         * Takes the lock for a real run, creating the lock file when it is absent.
         */
        static DatabaseLock take(Path db) throws IOException, Refused {
            return take(db, false);
        }

        /** A probe (a dry run) creates no lock file: with none there, it takes no lock. */
        static DatabaseLock take(Path db, boolean probe) throws IOException, Refused {
            Path file = db.resolve(LOCK);
            boolean created = false;
            FileChannel channel;
            if (probe) {
                // With no lock file the probe returns a lock that holds no channel; close then
                // does nothing.
                if (!Files.exists(file)) return new DatabaseLock(file, null, null, false);
                // An existing lock file is opened for writing without creating it, and locked as
                // in a real run.
                channel = FileChannel.open(file, StandardOpenOption.WRITE);
            } else {
                try {
                    // CREATE_NEW tells whether this run made the file, and only then is it deleted
                    // on close; an existing file is opened instead.
                    channel = FileChannel.open(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                    created = true;
                } catch (FileAlreadyExistsException e) {
                    channel = FileChannel.open(file, StandardOpenOption.WRITE);
                }
            }
            FileLock lock;
            try {
                lock = channel.tryLock(); // OverlappingFileLockException means the same JVM already holds it
            } catch (OverlappingFileLockException e) {
                lock = null;
            }
            // tryLock returns null when another process holds the lock; either case means in use,
            // and the channel is closed before refusing.
            if (lock == null) {
                channel.close();
                throw new Refused(RevisionTool.CANNOT_OPEN,
                        "RocksTool: the database in " + db + " is in use: stop the application first");
            }
            return new DatabaseLock(file, channel, lock, created);
        }

        @Override
        public void close() throws IOException {
            // Releases, then closes the channel, then deletes a lock file this lock created; a
            // failed deletion is ignored.
            if (lock != null) lock.release();
            if (channel != null) channel.close();
            if (created) try { Files.deleteIfExists(file); } catch (IOException ignored) {}
        }
    }

    /** RocksDB's own logs go to a temporary directory of the tool's, not the database's {@code LOG}. */
    private static final class ToolLog implements AutoCloseable {
        /**
         * Created when the object is built, in the system's temporary directory, which is why the
         * constructor declares IOException.
         */
        private final Path dir = Files.createTempDirectory("rockstool-log");

        ToolLog() throws IOException {}

        Options options(boolean createIfMissing) {
            // Only the log directory is changed on the options RocksLayout returns.
            return RocksLayout.options(createIfMissing, 0).setDbLogDir(dir.toString());
        }

        @Override
        public void close() {
            // Deleted quietly, so closing never throws.
            deleteQuietly(dir);
        }
    }

    /** A batch written through when it passes {@link #BATCH_BYTES}. */
    private static final class Batch implements AutoCloseable {
        private final RocksDB db;
        private final WriteOptions wo;
        private WriteBatch batch = new WriteBatch();
        private long bytes;

        Batch(RocksDB db, WriteOptions wo) {
            this.db = db;
            this.wo = wo;
        }

        void put(byte[] key, byte[] value) throws RocksDBException {
            batch.put(key, value);
            // bytes counts key and value lengths, and reaching BATCH_BYTES writes the batch.
            // Example: with keys of at most 64 bytes, the 1,024th full 64 KiB part triggers the
            // write.
            bytes += key.length + value.length;
            if (bytes >= BATCH_BYTES) flush();
        }

        void flush() throws RocksDBException {
            // An empty batch is not written; a written WriteBatch is closed and replaced, since it
            // holds native memory. bytes resets either way.
            if (batch.count() > 0) { db.write(wo, batch); batch.close(); batch = new WriteBatch(); }
            bytes = 0;
        }

        @Override
        public void close() {
            // Puts not yet flushed are dropped with the batch, so callers flush first.
            batch.close();
        }
    }

    /** The key under which a converted database records where it came from, and when. */
    static final byte[] CONVERTED_KEY = { 0x00, 'c','o','n','v','e','r','t','e','d' };

    /** The size of a file's part in the database. */
    static final int PART = 64 * 1024;

    /** Free space asked for on top of what a run writes. */
    private static final long MARGIN = 64 * 1024 * 1024;
    /**
     * A batch is written once its keys and values reach 64 MiB.
     */
    private static final long BATCH_BYTES = 64 * 1024 * 1024;
    /**
     * Working folders and the marker are created inside the database folder; a later run looks for
     * them by these names to delete or complete them.
     */
    private static final String CONVERTING_ROCKS = "rocks.converting";
    private static final String CONVERTING_FILES = "files.converting";
    private static final String SALVAGING = "rocks.salvaging";
    private static final String SALVAGE_DRY_RUN = "rocks.salvage-dry-run";
    private static final String SALVAGED = "salvage.done.txt";
    /**
     * The lock file's name inside the database folder, used by DatabaseLock.
     */
    private static final String LOCK = "lock";
}
