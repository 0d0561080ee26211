/*
 * Drives RevisionTool through Databases.tool on databases written by Databases.database, and
 * checks the exit code and printed text of each command. The commands covered are listing,
 * dropping revisions into a recovery archive, restoring and deleting archives, moving the head
 * without an archive, and converting between files and RocksDB. Salvaging after a lost or
 * corrupted table file and dry runs are covered too. Exit code 2 is expected for usage errors, 3
 * when the database cannot be opened, and 4 when an action is refused. Most tests confirm the
 * effect through a later list or by reopening the store.
 */
package org.daldaren.acorn.rocks;

import static org.daldaren.acorn.rocks.Databases.tool;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.daldaren.acorn.AcornKey;
import org.daldaren.acorn.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RevisionToolTest {

    @TempDir
    Path dir;

    /**
     * The archive name is the word between "recovery/" and " (restore" in the drop output; the
     * test fails if drop printed none.
     */
    private static String archiveOf(Databases.Run run) {
        Matcher m = Pattern.compile("recovery/(\\S+) \\(restore").matcher(run.out);
        assertTrue(m.find(), run.out);
        return m.group(1);
    }

    /**
     * Only substrings are checked; the failure message carries both streams.
     */
    private static void assertOut(Databases.Run run, String... expected) {
        for (String e : expected)
            assertTrue(run.out.contains(e), "expected \"" + e + "\" in:\n" + run.out + run.err);
    }

    @Test
    void list() throws Exception {
        // With revisions 0 to 2, Databases.commit writes headDir=3 into main.state, and the head
        // is 2.
        Path db = Databases.database(dir.resolve("db"), 3);
        Databases.Run list = tool(db, "list");
        assertEquals(0, list.code, list.err);
        assertOut(list, "main.state: headDir=3", "purge point: none", "head: 2", "archives: none");
        // Rows are revision, time, state and marker, separated by tabs; (?m) anchors each pattern
        // to a single line.
        assertTrue(Pattern.compile("(?m)^2\t\\d{4}-.*\tcommitted\thead$").matcher(list.out).find(), list.out);
        assertTrue(Pattern.compile("(?m)^0\t\\d{4}-.*\tcommitted\t$").matcher(list.out).find(), list.out);
    }

    @Test
    void dropArchivesAndRestorePutsTheArchiveBack() throws Exception {
        Path db = Databases.database(dir.resolve("db"), 4);
        // On revisions 0 to 3, dropping 2 removes 3, 2 and main.state, so the head falls to 1.
        Databases.Run drop = tool(db, "drop", "2");
        assertEquals(0, drop.code, drop.err);
        assertOut(drop, "head: 3 -> 1", "removes: 3, 2, main.state");
        String archive = archiveOf(drop);
        // The archive must be listed as restorable, holding revisions 3 and 2 on top of 1.
        assertOut(tool(db, "list"), "head: 1", "recovery/" + archive + "\t", "revisions 3,2 on 1", "restorable");

        Databases.Run restore = tool(db, "restore", archive);
        assertEquals(0, restore.code, restore.err);
        assertOut(restore, "head: 1 -> 3", "revision 3 is the head");
        assertOut(tool(db, "list"), "head: 3", "archives: none");
        Store store = Databases.open(db);
        try {
            // Databases.data(2) is 70,002 bytes of the value 2, so the restored file must match it
            // byte for byte.
            assertArrayEquals(Databases.data(2), Databases.read(store.rootKey("2").child("data")));
        } finally {
            store.dispose();
        }
    }

    @Test
    void revisionWithoutArchive() throws Exception {
        Path db = Databases.database(dir.resolve("db"), 3);
        // --no-archive moves the head to 0 without keeping the removed revisions anywhere.
        Databases.Run revision = tool(db, "revision", "0", "--no-archive");
        assertEquals(0, revision.code, revision.err);
        assertOut(revision, "head: 2 -> 0", "none (--no-archive)");
        Databases.Run list = tool(db, "list");
        assertOut(list, "head: 0", "archives: none");
        // No listing row may start with revision 1 or 2.
        assertFalse(Pattern.compile("(?m)^[12]\t").matcher(list.out).find(), list.out);
    }

    @Test
    void deleteArchive() throws Exception {
        Path db = Databases.database(dir.resolve("db"), 3);
        String archive = archiveOf(tool(db, "drop", "1"));
        Databases.Run delete = tool(db, "delete-archive", archive);
        assertEquals(0, delete.code, delete.err);
        assertOut(delete, "deleted: recovery/" + archive);
        assertOut(tool(db, "list"), "head: 1", "archives: none");
        // The deletion is recorded in rollback.done.txt, and restoring the deleted archive is then
        // refused with 4.
        assertTrue(Files.readString(db.resolve("rollback.done.txt")).contains("archive-deleted="));
        assertEquals(4, tool(db, "restore", archive).code);
    }

    @Test
    void convertToFilesAndBackToRocksDB() throws Exception {
        Path db = Databases.database(dir.resolve("db"), 3);
        Databases.Run toFiles = tool(db, "convert-to-files");
        assertEquals(0, toFiles.code, toFiles.err);
        // After converting, the rocks folder is gone and main.state is a plain file again.
        assertFalse(Files.exists(db.resolve("rocks")));
        assertTrue(Files.isRegularFile(db.resolve("main.state")));
        for (int n = 0; n < 3; n++)
            assertArrayEquals(Databases.data(n), Files.readAllBytes(db.resolve(n + "/data")));

        Databases.Run toRocks = tool(db, "convert-to-rocksdb");
        assertEquals(0, toRocks.code, toRocks.err);
        // Back in RocksDB, main.state is a folder once more, the guard that RocksLayout.writeGuard
        // writes.
        assertTrue(Files.isDirectory(db.resolve("main.state")));
        assertOut(tool(db, "list"), "main.state: headDir=3", "head: 2");
        Store store = Databases.open(db);
        try {
            for (int n = 0; n < 3; n++) {
                assertArrayEquals(Databases.data(n), Databases.read(store.rootKey(Integer.toString(n)).child("data")));
                // head.state holds the 20-byte SHA-1 digest and then the 6-byte body "head n", so
                // bytes 20 to 25 are the body.
                assertEquals("head " + n, new String(Databases.read(store.rootKey(Integer.toString(n)).child("head.state")), 20, 6, "UTF-8"));
            }
        } finally {
            store.dispose();
        }
    }

    /** Makes a database with the revisions 0 to 3, the last one in a data file of its own, and returns that file. */
    private static Path newestTable(Path db) throws Exception {
        // Revision 3 is committed on a second open, so that its keys end up in a table file
        // written after the first three revisions.
        Databases.database(db, 3);
        Store store = Databases.open(db);
        Databases.commit(store, 3, 3);
        store.dispose();
        try (Stream<Path> files = Files.list(db.resolve("rocks"))) {
            // The greatest .sst path in natural order is taken as the newest table.
            return files.filter(p -> p.toString().endsWith(".sst")).max(Comparator.naturalOrder()).get();
        }
    }

    @Test
    void salvageOpensACopyThatLacksItsNewestDataFile() throws Exception {
        Path db = dir.resolve("db");
        Files.delete(newestTable(db));
        // Without that file the database no longer opens, so list exits with 3.
        assertEquals(3, tool(db, "list").code);

        Databases.Run salvage = tool(db, "salvage");
        assertEquals(0, salvage.code, salvage.err);
        // Salvage falls back to revision 2; main.state, rewritten with revision 3, is then
        // reported absent.
        assertOut(salvage, "revision 2 as its newest committed one");
        assertOut(tool(db, "list"), "head: 2", "main.state: absent");
    }

    @Test
    void salvageOpensACopyWithACorruptBlock() throws Exception {
        Path db = dir.resolve("db");
        Path table = newestTable(db);
        byte[] b = Files.readAllBytes(table);
        // XOR with 0x55 flips four bits of the byte, so the block's checksum must fail.
        b[b.length - 60] ^= 0x55; // in the last block before the footer
        Files.write(table, b);
        Databases.Run salvage = tool(db, "salvage");
        assertEquals(0, salvage.code, salvage.out + salvage.err);
        // Salvage must report the checksum error and still recover revision 2.
        assertOut(salvage, "block checksum mismatch", "revision 2 as its newest committed one");
    }

    @Test
    void dryRunChangesNothing() throws Exception {
        Path db = Databases.database(dir.resolve("db"), 3);
        String archive = archiveOf(tool(db, "drop", "1"));
        String before = tool(db, "list").out;
        // Each command that changes the database runs with --dry-run, must exit 0 and must print
        // "dry run:".
        for (String[] command : new String[][] { { "drop", "1" }, { "revision", "0", "--no-archive" },
                { "restore", archive }, { "delete-archive", archive }, { "convert-to-files" } }) {
            Databases.Run run = tool(db, Stream.concat(Stream.of(command), Stream.of("--dry-run")).toArray(String[]::new));
            assertEquals(0, run.code, run.err);
            assertOut(run, "dry run:");
        }
        // The listing must be identical, and convert-to-files must have left the rocks folder in
        // place.
        assertEquals(before, tool(db, "list").out);
        assertTrue(Files.isDirectory(db.resolve("rocks")));
    }

    @Test
    void exitCodes() throws Exception {
        Path db = Databases.database(dir.resolve("db"), 2);
        // Usage errors exit 2: no arguments, an unknown command, a negative revision, and an extra
        // argument.
        assertEquals(2, tool(new String[0]).code);
        assertEquals(2, tool(db, "frobnicate").code);
        assertEquals(2, tool(db, "drop", "-1").code);
        assertEquals(2, tool(db, "list", "extra").code);

        Path file = Files.createFile(dir.resolve("file"));
        // Exit code 3 when the path is a file or a folder without a rocks folder.
        assertEquals(3, tool(file, "list").code);
        Databases.Run empty = tool(Files.createDirectory(dir.resolve("empty")), "list");
        assertEquals(3, empty.code);
        assertTrue(empty.err.contains("no rocks folder"), empty.err);

        Databases.Run missing = tool(db, "revision", "7");
        // Exit code 4 when the action is refused, as for a revision that does not exist.
        assertEquals(4, missing.code);
        assertTrue(missing.err.contains("revision 7 does not exist"), missing.err);
        // A pending rollback.txt makes another drop wait; the head stays 1 because the pending
        // drop has not run yet.
        Files.writeString(db.resolve("rollback.txt"), "drop=1");
        Databases.Run pending = tool(db, "drop", "1");
        assertEquals(4, pending.code);
        assertTrue(pending.err.contains("is waiting for the next start"), pending.err);
        assertOut(tool(db, "list"), "head: 1");
    }
}
