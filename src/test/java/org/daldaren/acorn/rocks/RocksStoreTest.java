/*
 * Exercises the RocksDB-backed Store through the Acorn interfaces Store, AcornKey and IO, opening
 * a database in a temporary folder for each test and disposing it when done. The tests cover the
 * layout written at open, file and folder operations, purging old revisions, compaction left owed
 * at close, all-or-nothing delete, backup, the closed marker, and rollback requests read from
 * rollback.txt at open. Helpers from Databases build databases with a given number of revisions,
 * commit revisions, read whole files and run the command-line tool, whose output some assertions
 * check.
 */
package org.daldaren.acorn.rocks;

import static org.daldaren.acorn.rocks.Databases.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.daldaren.acorn.AcornKey;
import org.daldaren.acorn.MainState;
import org.daldaren.acorn.Store;
import org.daldaren.db.IO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.WriteOptions;

class RocksStoreTest {

    /**
     * JUnit gives each test method its own empty folder and removes it afterwards, so databases
     * never carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * UTF-8 turns the ASCII texts used here into one byte per character, which the offsets and
     * lengths in the tests rely on.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A set makes the assertions independent of the order in which directories() streams the
     * roots.
     */
    private static Set<String> roots(Store store) throws IOException {
        return store.directories().map(AcornKey::getName).collect(Collectors.toSet());
    }

    @Test
    void openCreatesTheDatabaseAndRefusesAFileStore() throws Exception {
        Path db = dir.resolve("db");
        Databases.open(db).dispose();
        // Opening and disposing leaves RocksDB's CURRENT file under rocks, a README in main.state,
        // and revisions.txt at the top.
        assertTrue(Files.exists(db.resolve("rocks/CURRENT")));
        assertTrue(Files.isRegularFile(db.resolve("main.state/README.txt")));
        assertTrue(Files.isRegularFile(db.resolve("revisions.txt")));

        // A folder whose main.state is a plain 30-byte file counts as a file-store database: open
        // must refuse it with a message naming file-store, and must not create rocks there.
        Path fileStore = Files.createDirectories(dir.resolve("files"));
        Files.write(fileStore.resolve("main.state"), new byte[30]);
        IOException refused = assertThrows(IOException.class, () -> Databases.open(fileStore));
        assertTrue(refused.getMessage().contains("file-store"), refused.getMessage());
        assertFalse(Files.exists(fileStore.resolve("rocks")));
    }

    @Test
    void filesAndFolders() throws Exception {
        Store store = Databases.open(dir.resolve("db"));
        try {
            AcornKey revision = store.rootKey("0");
            AcornKey file = revision.child("f");
            IO io = file.getIO();
            // saveBytes returns the offset where its bytes start. The first call writes 6 bytes at
            // 0. The second writes only the first 5 of the 7 bytes given, "world", at offset 6, so
            // the file holds "hello world", 11 bytes long.
            assertEquals(0, io.saveBytes(bytes("hello "), 6, false));
            assertEquals(6, io.saveBytes(bytes("world!!"), 5, false));
            assertEquals(11, io.length());
            // Offsets 3 through 8 of "hello world" are "lo wor".
            assertArrayEquals(bytes("lo wor"), io.readBytes(3, 6));
            // Offset 8 plus 5 bytes reaches 13, past the length of 11, so the read throws instead
            // of returning a short result.
            assertThrows(IOException.class, () -> io.readBytes(8, 5));
            // A new IO appends from the start again: the file is replaced.
            file.getIO().saveBytes(bytes("new"), 3, false);
            assertArrayEquals(bytes("new"), read(file));
            // The parts are stored one after another, the empty one adding nothing, so the file
            // reads "abc".
            file.saveAtomically(bytes("a"), new byte[0], bytes("bc"));
            assertArrayEquals(bytes("abc"), read(file));
            file.sync();

            assertTrue(file.exists());
            assertTrue(revision.exists());
            AcornKey folder = revision.child("d");
            assertFalse(folder.exists());
            folder.ensureExists();
            assertTrue(folder.exists());
            // The revision now holds the file f and the folder d.
            assertEquals(2, revision.countChildren());
            // A folder that still has children is not deleted.
            assertThrows(DirectoryNotEmptyException.class, revision::deleteIfExists);
            folder.deleteIfExists();
            assertFalse(folder.exists());

            AcornKey copy = store.rootKey("1").child("g");
            file.copyTo(copy);
            assertArrayEquals(bytes("abc"), read(copy));
            AcornKey moved = store.rootKey("1").child("h");
            copy.moveTo(moved);
            assertFalse(copy.exists());
            assertArrayEquals(bytes("abc"), read(moved));
            // Root 2 was never created, so copying it fails.
            assertThrows(IOException.class, () -> store.rootKey("2").copyTo(store.rootKey("3")));

            // deleteAll takes the folder and everything under it, leaving only root 1, which the
            // copy and move created.
            revision.deleteAll();
            assertFalse(revision.exists());
            assertFalse(file.exists());
            assertEquals(Set.of("1"), roots(store));
        } finally {
            store.dispose();
        }
    }

    @Test
    void purgeDeletesTheRevisionsBeforeTheOneBelowHeadDir() throws Exception {
        Store store = Databases.open(dir.resolve("db"));
        try {
            Databases.commit(store, 0, 4);
            store.rootKey("2_baseline").ensureExists();
            MainState mainState = new MainState();
            mainState.headDir = 4;
            // The roots are collected before purging so that no folder is deleted while the
            // directory stream is still being read.
            for (AcornKey root : store.directories().collect(Collectors.toList()))
                store.tryPurgeDirectory(root, mainState);
            // With headDir 4 the revision below it is 3, so 0, 1, 2 and 2_baseline go and 3 and 4
            // stay; main.state still exists even though directories() does not list it.
            assertEquals(Set.of("3", "4"), roots(store));
            assertTrue(store.rootKey("main.state").exists());
        } finally {
            store.dispose();
        }
    }

    @Test
    void compactionOwedAtTheLastCloseRunsAtTheNextOpen() throws Exception {
        Path db = Databases.database(dir.resolve("db"), 1);
        // The raw RocksDB handle is opened and closed inside this block, so it is closed before
        // Databases.open opens the same folder.
        try (Options options = RocksLayout.options(false, 0);
                RocksDB rocks = RocksDB.open(options, db.resolve("rocks").toString());
                WriteOptions writeOptions = new WriteOptions()) {
            // Records a compaction over the key range "0" to "1" as owed, as if the last close had
            // left it undone.
            OwedCompaction.write(rocks, writeOptions, List.<byte[][]>of(new byte[][] { bytes("0"), bytes("1") }));
        }
        Databases.open(db).dispose();
        try (Options options = RocksLayout.options(false, 0);
                RocksDB rocks = RocksDB.open(options, db.resolve("rocks").toString())) {
            // After one ordinary open and dispose, no owed compaction is left.
            assertTrue(OwedCompaction.read(rocks).isEmpty());
        }
    }

    @Test
    void deleteIsWholeOrNothing() throws Exception {
        Path db = Databases.database(dir.resolve("db"), 3);
        Files.writeString(db.resolve("rollback.txt"), "drop=1");
        Store store = Databases.open(db);
        try {
            AcornKey zero = store.rootKey("0");
            AcornKey one = store.rootKey("1");
            // Revision 0 still holds head.state, so deleting it fails, and the delete must also
            // leave data in place.
            assertThrows(DirectoryNotEmptyException.class, () -> store.delete(List.of(zero.child("data"), zero)));
            assertTrue(zero.child("data").exists());
            // With head.state in the list, revision 0 is empty by the time its turn comes.
            store.delete(List.of(zero.child("data"), zero.child("head.state"), zero));
            assertFalse(zero.exists());

            // The archive of drop=1 goes on revision 1, which is pinned.
            IOException pinned = assertThrows(IOException.class, () -> store.delete(List.of(one.child("data"), one.child("head.state"))));
            assertTrue(pinned.getMessage().contains("pinned"), pinned.getMessage());
            assertTrue(one.child("data").exists());
        } finally {
            store.dispose();
        }
    }

    @Test
    void backupIsADatabaseOfItsOwn() throws Exception {
        Store store = Databases.open(dir.resolve("db"));
        Path target = dir.resolve("backup");
        try {
            Databases.commit(store, 0, 1);
            store.backup(target);
            // A second backup into a target that already exists is refused.
            assertThrows(IOException.class, () -> store.backup(target));
        } finally {
            store.dispose();
        }
        // The backup opens on its own after the source is disposed and holds both revisions with
        // their data.
        Store backup = Databases.open(target);
        try {
            assertEquals(Set.of("0", "1"), roots(backup));
            assertArrayEquals(Databases.data(1), read(backup.rootKey("1").child("data")));
        } finally {
            backup.dispose();
        }
    }

    @Test
    void disposeMarksTheDatabaseClosed() throws Exception {
        Path db = dir.resolve("db");
        Store store = Databases.open(db);
        Databases.commit(store, 0, 0);
        // closed.txt is only written at dispose, not while the store is open.
        assertFalse(Files.exists(db.resolve("main.state/closed.txt")));
        store.dispose();
        assertTrue(Files.readString(db.resolve("main.state/closed.txt")).contains("RocksStore"));
        assertTrue(Files.readString(db.resolve("revisions.txt")).contains("when it closed the database"));
        // Keys from a disposed store throw StoreClosedException, while a second dispose must not
        // throw.
        assertThrows(RocksStore.StoreClosedException.class, () -> store.rootKey("0").exists());
        store.dispose();
    }

    @Test
    void rollbackRequestAtOpen() throws Exception {
        Path db = Databases.database(dir.resolve("db"), 3);
        // Three revisions exist, 0 to 2; "drop=1" must remove revision 2 at the next open and
        // leave a recovery root.
        Files.writeString(db.resolve("rollback.txt"), "drop=1");
        Store store = Databases.open(db);
        try {
            assertFalse(store.rootKey("2").exists());
            assertTrue(store.rootKey("recovery").exists());
        } finally {
            store.dispose();
        }
        assertFalse(Files.exists(db.resolve("rollback.txt")));
        String done = Files.readString(db.resolve("rollback.done.txt"));
        assertTrue(done.contains("head=1") && done.contains("removed=2"), done);
        assertTrue(Databases.tool(db, "list").out.contains("revisions 2 on 1"));

        // Takes the rest of the line after "archive=", which is 8 characters long, as the archive
        // name.
        String archive = done.substring(done.indexOf("archive=") + 8).lines().findFirst().get();
        // Restoring that archive brings the head back to revision 2.
        Files.writeString(db.resolve("rollback.txt"), "restore=" + archive);
        Databases.open(db).dispose();
        assertTrue(Files.readString(db.resolve("rollback.done.txt")).contains("restored=" + archive));
        assertTrue(Databases.tool(db, "list").out.contains("head: 2"));

        // archive=no drops revision 2 without keeping an archive of it.
        Files.writeString(db.resolve("rollback.txt"), "drop=1\narchive=no");
        Databases.open(db).dispose();
        Databases.Run list = Databases.tool(db, "list");
        assertTrue(list.out.contains("head: 1") && list.out.contains("archives: none"), list.out);

        // Each malformed request must fail the open, write its reason to rollback.failed.txt and
        // leave rollback.txt in place.
        for (String request : new String[] { "12", "drop=1\nfoo", "revision=0\nfrom-head=7" }) {
            // Removing the old failure record makes each check see the record written for its own
            // request.
            Files.deleteIfExists(db.resolve("rollback.failed.txt"));
            Files.writeString(db.resolve("rollback.txt"), request);
            assertThrows(IOException.class, () -> Databases.open(db));
            assertTrue(Files.readString(db.resolve("rollback.failed.txt")).contains("reason="));
            assertTrue(Files.exists(db.resolve("rollback.txt")));
        }
        // Once the request is removed, the database opens normally with the roots left by the last
        // drop.
        Files.delete(db.resolve("rollback.txt"));
        Store after = Databases.open(db);
        try {
            assertEquals(Set.of("0", "1", "recovery"), roots(after));
        } finally {
            after.dispose();
        }
    }
}
