/*
 * Tests RocksLayout directly against a RocksDB opened in a fresh temporary folder for each test.
 * It covers how names walks roots and directory entries, how revision and baseline folder names
 * parse, and how readFile joins overlapping parts and rejects gaps. It also covers copy with an
 * excluded range, and one range deletion of the time keys.
 */
package org.daldaren.acorn.rocks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

class RocksLayoutTest {

    @TempDir
    Path dir;
    private Options options;
    private RocksDB db;
    private WriteOptions writeOptions;

    @BeforeEach
    void open() throws Exception {
        // Loaded the way the store loads it, before any other RocksDB class.
        assertNull(RocksStore.nativeLibraryProblem());
        // The store is created if missing and has no blob files, since minBlobSize is 0.
        options = RocksLayout.options(true, 0);
        db = RocksDB.open(options, dir.toString());
        writeOptions = new WriteOptions();
    }

    @AfterEach
    void close() {
        // Closed in the reverse order of opening, with the database before the options it was
        // opened with.
        writeOptions.close();
        db.close();
        options.close();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void namesOfRootsAndOfDirectoryEntries() throws Exception {
        // The format and time keys start with a zero byte, so names must skip them; dirStart of
        // "3" is the directory's own entry.
        db.put(RocksLayout.FORMAT_KEY, bytes("acorn-rocks-2"));
        db.put(RocksLayout.timeKey(3), RocksLayout.timeValue(1));
        db.put(RocksLayout.dirStart(RocksLayout.path("3")), new byte[0]);
        db.put(RocksLayout.part(RocksLayout.path("3", "head.state"), 0), bytes("h"));
        db.put(RocksLayout.part(RocksLayout.path("3", "sub", "f"), 0), bytes("f"));
        // "both" is both a file and a directory; the Set lists it once, and it stays under
        // directoriesOnly because of its directory.
        db.put(RocksLayout.part(RocksLayout.path("both"), 0), bytes("file"));
        db.put(RocksLayout.part(RocksLayout.path("both", "x"), 0), bytes("x"));
        db.put(RocksLayout.part(RocksLayout.path("main.state"), 0), bytes("m"));

        // main.state has only file parts, so only the first call lists it.
        assertEquals(Set.of("3", "both", "main.state"), RocksLayout.names(db, new byte[0], false));
        assertEquals(Set.of("3", "both"), RocksLayout.names(db, new byte[0], true));
        // sub has no entry of its own and appears only through the key of its file f.
        assertEquals(Set.of("head.state", "sub"), RocksLayout.names(db, RocksLayout.dirStart(RocksLayout.path("3")), false));
        assertEquals(Set.of("sub"), RocksLayout.names(db, RocksLayout.dirStart(RocksLayout.path("3")), true));
    }

    @Test
    void namesOfRevisionsAndBaselines() {
        assertEquals(0, RocksLayout.revisionNumber("0"));
        assertEquals(Integer.MAX_VALUE, RocksLayout.revisionNumber("2147483647"));
        // Rejected in turn: empty, a leading zero, signs, 2147483648 (ten digits, so it passes the
        // length check but exceeds Integer.MAX_VALUE), letters, and a word.
        for (String other : new String[] { "", "007", "-1", "+1", "2147483648", "1a", "recovery" })
            assertEquals(-1, RocksLayout.revisionNumber(other), other);
        assertEquals(12, RocksLayout.baselineNumber("12_baseline"));
        // An empty number before "_baseline" is not a revision.
        assertEquals(-1, RocksLayout.baselineNumber("_baseline"));
        assertEquals(-1, RocksLayout.baselineNumber("12"));
        assertEquals(12, RocksLayout.revision("12_baseline"));
        assertEquals(12, RocksLayout.revision("12"));
        assertEquals(Integer.MIN_VALUE, RocksLayout.revision("main.state"));
    }

    @Test
    void readFileOverOverlappingAndMissingParts() throws Exception {
        byte[] f = RocksLayout.path("1", "f");
        // A file without any part reads as null, not as empty.
        assertNull(RocksLayout.readFile(db, f));
        db.put(RocksLayout.part(f, 0), bytes("abcd"));
        db.put(RocksLayout.part(f, 2), bytes("CDEF"));
        db.put(RocksLayout.part(f, 4), bytes("EF"));
        db.put(RocksLayout.part(f, 6), bytes("gh"));
        // Trace: "abcd" brings pos to 4; the part at 2 ends at 6, so it adds "EF" from index 2;
        // the part at 4 ends at 6 and adds nothing; "gh" ends at 8.
        assertArrayEquals(bytes("abcdEFgh"), RocksLayout.readFile(db, f));
        assertEquals(8, RocksLayout.offsetOf(RocksLayout.part(f, 8)));

        // After pos 8 the next part is at 10, a gap, so readFile throws with the path in its
        // message.
        db.put(RocksLayout.part(f, 10), bytes("k"));
        EOFException gap = assertThrows(EOFException.class, () -> RocksLayout.readFile(db, f));
        assertTrue(gap.getMessage().contains("1/f"), gap.getMessage());
    }

    @Test
    void copyLeavesOutTheExcludedRange() throws Exception {
        byte[] from = RocksLayout.path("recovery", "a", "5");
        byte[] head = RocksLayout.path("recovery", "a", "5", "head.state");
        db.put(RocksLayout.dirStart(from), new byte[0]);
        db.put(RocksLayout.part(RocksLayout.path("recovery", "a", "5", "data"), 0), bytes("12345"));
        db.put(RocksLayout.part(head, 0), bytes("head"));
        // "recovery/a/50" shares the bytes of the source path, but its next byte is '0', so it
        // falls outside both copied ranges.
        db.put(RocksLayout.part(RocksLayout.path("recovery", "a", "50", "data"), 0), bytes("other"));

        RocksLayout.Copied copied = RocksLayout.copy(db, writeOptions, from, RocksLayout.path("5"),
                new byte[][] { RocksLayout.part(head, 0), RocksLayout.fileEnd(head) });
        // Copied are the empty directory entry and the 5-byte data part; head.state lies in the
        // excluded range.
        assertEquals(2, copied.keys);
        assertEquals(5, copied.bytes);
        assertArrayEquals(bytes("12345"), RocksLayout.readFile(db, RocksLayout.path("5", "data")));
        assertNull(RocksLayout.readFile(db, RocksLayout.path("5", "head.state")));
        // "5" is listed as a directory because its entry was copied.
        assertEquals(Set.of("5", "recovery"), RocksLayout.names(db, new byte[0], true));
    }

    @Test
    void timesAboveATargetAreOneRange() throws Exception {
        // 255, 256 and 70000 need more than one byte, and big-endian keys keep numeric order under
        // unsigned byte comparison.
        for (int n : new int[] { 0, 1, 2, 255, 256, 70000 })
            db.put(RocksLayout.timeKey(n), RocksLayout.timeValue(1000L * n));
        try (WriteBatch b = new WriteBatch()) {
            // From timeKey(2) to timeEnd, one range holds every time key of revision 2 or above up
            // to 70000.
            b.deleteRange(RocksLayout.timeKey(2), RocksLayout.timeEnd());
            db.write(writeOptions, b);
        }
        Map<Integer, Long> times = RocksLayout.times(db);
        assertEquals(List.of(0, 1), List.copyOf(times.keySet()));
        // Revision 1 keeps its value, 1000 * 1.
        assertEquals(1000L, times.get(1));
    }
}
