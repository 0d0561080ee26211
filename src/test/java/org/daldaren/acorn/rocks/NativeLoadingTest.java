/*
 * Tests the native-library side of the RocksDB store. It checks that the store's availability
 * service reports no problem, and that CachedFiles.extract rewrites a cached file only when it
 * fails its check. It also checks that CachedFiles.removeOtherVersions deletes an old sibling
 * version folder but keeps the given one and a recently touched one. Finally, it checks that
 * NativeLibraries.diagnose turns link error messages into advice. Each test works in a fresh
 * temporary folder.
 */
package org.daldaren.acorn.rocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ServiceLoader;

import org.daldaren.db.procore.StoreAvailability;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeLoadingTest {

    @TempDir
    Path dir;

    @Test
    void availabilityOfTheStore() {
        // If no provider reports the store "rocksdb", this stays null and the call below fails the
        // test as well.
        StoreAvailability rocksdb = null;
        for (StoreAvailability a : ServiceLoader.load(StoreAvailability.class))
            if (a.store().equals("rocksdb")) rocksdb = a;
        // A null reason is how the service says the store can be used.
        assertNull(rocksdb.unusableReason());
    }

    @Test
    void extractKeepsAValidFileAndReplacesAnInvalidOne() throws Exception {
        byte[] library = "the library".getBytes(StandardCharsets.UTF_8);
        // The check accepts a file only when its CRC equals that of the expected bytes, so any
        // other content counts as invalid.
        long crc = CachedFiles.crc(new ByteArrayInputStream(library), Long.MAX_VALUE);
        CachedFiles.Check valid = f -> CachedFiles.crc(f, Long.MAX_VALUE) == crc;
        Path file = dir.resolve("v").resolve("lib.so");

        // The first call finds no file, writes it and returns true.
        assertTrue(CachedFiles.extract(() -> new ByteArrayInputStream(library), file, valid));
        // The file now passes the check, so extract must not open the source: the throwing
        // supplier would fail the test if it did.
        assertFalse(CachedFiles.extract(() -> { throw new AssertionError("read again"); }, file, valid));
        // Damaged content fails the check, so the next call must write the library again.
        Files.writeString(file, "damaged");
        assertTrue(CachedFiles.extract(() -> new ByteArrayInputStream(library), file, valid));
        assertEquals("the library", Files.readString(file));
    }

    @Test
    void otherVersionsGoOnlyOnceUnusedForADay() throws Exception {
        // keep is the version in use; old and recent are the other versions, differing only in the
        // times set below.
        Path keep = Files.createDirectories(dir.resolve("rocksdbjni-2-b"));
        Path old = Files.createDirectories(dir.resolve("rocksdbjni-1-a"));
        Path recent = Files.createDirectories(dir.resolve("rocksdbjni-3-c"));
        // Two days in milliseconds, 2 * 24 * 3600 * 1000 = 172,800,000, computed as a long.
        FileTime twoDaysAgo = FileTime.fromMillis(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        Files.setLastModifiedTime(Files.writeString(old.resolve("lib.so"), "x"), twoDaysAgo);
        // The folder's time is set after writing lib.so, because writing a file into a folder
        // updates the folder's own time.
        Files.setLastModifiedTime(old, twoDaysAgo);
        // Only the file is backdated, so the recent folder keeps the time of the write and must
        // survive.
        Files.setLastModifiedTime(Files.writeString(recent.resolve("lib.so"), "x"), twoDaysAgo);
        // The kept version is backdated too, to show that age alone does not remove it.
        Files.setLastModifiedTime(keep, twoDaysAgo);

        CachedFiles.removeOtherVersions(keep);
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
        assertTrue(Files.exists(keep));
    }

    @Test
    void diagnoseGivesAdviceForTheFailure() {
        Path folder = dir.resolve("native");
        // Each message fragment must lead to its own piece of advice.
        assertTrue(NativeLibraries.diagnose(folder, new UnsatisfiedLinkError("Can't find dependent libraries"))
                .contains("install the Visual C++ Redistributable"));
        assertTrue(NativeLibraries.diagnose(folder, new UnsatisfiedLinkError("The specified procedure could not be found"))
                .contains("older than the library needs"));
        assertTrue(NativeLibraries.diagnose(folder, new UnsatisfiedLinkError("Native Library x already loaded in another classloader"))
                .contains("a restart, loads it"));
        // For a damaged or foreign library the advice must also name the folder, so the user knows
        // what to delete before the library is extracted again.
        String damaged = NativeLibraries.diagnose(folder, new UnsatisfiedLinkError("x.so: invalid ELF header (Possible cause: can't load AMD 64 .so on a AARCH64 platform)"));
        assertTrue(damaged.contains("so that it is extracted again") && damaged.contains(folder.toString()), damaged);
    }
}
