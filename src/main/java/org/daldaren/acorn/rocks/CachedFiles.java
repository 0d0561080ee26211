/*
 * Writes files into a folder that lasts across runs, and replaces them only when a caller-supplied
 * Check rejects what is there. New content goes to a temporary file in the target folder, is
 * flushed to disk, then moved over the target atomically, so the file is either the old one or the
 * complete new one. Each extraction first deletes temporary files older than ten minutes.
 * removeOtherVersions deletes sibling "rocksdbjni-*" folders untouched for a day. The crc helpers
 * give the CRC32 values that callers' Checks compare.
 */
package org.daldaren.acorn.rocks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Tool for files kept in a folder outside of the source code, across runs.
 */
final class CachedFiles {

	/**
	 * Extracts and replaces when it is not valid.
	 */
	static boolean extract(Source source, Path file, Check valid) throws IOException {
		Path dir = file.toAbsolutePath().getParent();
		// Runs before the validity check, so even a call that writes nothing clears old temporary
		// files.
		removeStaleTemporaryFiles(dir);
        if (Files.isRegularFile(file) && valid.valid(file))
            return false;
		Files.createDirectories(dir);
		// Creating the temporary file in the target's own folder keeps ATOMIC_MOVE within one file
		// system.
		Path t = Files.createTempFile(dir, "extract", ".tmp");
		try {
    		try (InputStream in = source.open()) {
    			Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
    		}
    		try (FileChannel c = FileChannel.open(t, StandardOpenOption.WRITE)) {
				// force(true) writes the content and metadata to disk before the rename makes the
				// file visible.
				c.force(true);
			}
			Files.move(t, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return true;
		} catch (IOException e) {
			Files.deleteIfExists(t);
			// Another process may have written a valid file at the same time; then the failure
			// becomes a false return.
			if (Files.isRegularFile(file) && valid.valid(file))
				return false;
			throw e;
		}
	}

	/**
	 * Ten minutes, 600,000 ms.
	 */
	private static final long STALE_TEMPORARY_MS = 10 * 60 * 1000;

    private static void removeStaleTemporaryFiles(Path dir) {
		try {
			long before = System.currentTimeMillis() - STALE_TEMPORARY_MS;
			// The glob matches the "extract" prefix and ".tmp" suffix of createTempFile; a failure
			// on one file does not stop the rest.
			try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "extract*.tmp")) {
				for (Path f : files)
					try {
						if (Files.getLastModifiedTime(f).toMillis() < before)
							Files.deleteIfExists(f);
					} catch (IOException ignored) {}
			}
		} catch (IOException ignored) {}
	}

    /**
     * One day, 86,400,000 ms.
     */
    private static final long OTHER_VERSION_MS = 24 * 60 * 60 * 1000;

    /**
     * Deletes the other extracted versions next to the given one that nothing has modified for a day.
     * @param keep the version to keep
     */
    static void removeOtherVersions(Path keep) {
        try {
            long before = System.currentTimeMillis() - OTHER_VERSION_MS;
            try (DirectoryStream<Path> tree = Files.newDirectoryStream(keep.toAbsolutePath().getParent(), "rocksdbjni-*")) {
                for (Path version : tree)
                    if (!version.equals(keep.toAbsolutePath()) && Files.isDirectory(version)) {
                        try {
                            List<Path> members = new ArrayList<>();
                            try (DirectoryStream<Path> files = Files.newDirectoryStream(version)) {
                                files.forEach(members::add);
                            }
                            // A folder counts as recent when it or any direct member changed
                            // within the day; only one level is listed.
                            boolean recently = Files.getLastModifiedTime(version).toMillis() >= before;
                            for (Path member : members)
                                recently |= Files.getLastModifiedTime(member).toMillis() >= before;
                            if (!recently) { 
                                for (Path member : members)
                                    Files.deleteIfExists(member);
                                // Runs after its members are deleted, since a folder must be empty
                                // to delete it; any IOException leaves that folder and moves on.
                                Files.deleteIfExists(version);
                            }
                        } catch (IOException ignored) {}
                    }
            }
        } catch (IOException ignored) {}
	}

	/** At most the given number of bytes */
    static long crc(InputStream in, long limit) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[64 * 1024];
        // Reads at most 64 KiB per step: a limit of 100,000 reads 65,536 and then 34,464 bytes. It
        // stops early at end of stream, and Long.MAX_VALUE reads the whole stream.
        for (long left = limit; left > 0; ) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n <= 0)
                break;
            crc.update(buffer, 0, n);
            left -= n;
        }
        return crc.getValue();
    }

	static long crc(Path file, long limit) throws IOException {
		try (InputStream in = Files.newInputStream(file)) {
			return crc(in, limit);
		}
	}

	interface Source {

		InputStream open() throws IOException;

	}

	interface Check {

		boolean valid(Path file) throws IOException;

	}

	/** File name of the Visual C++ runtime DLL extracted next to the library */
	static final String ATOMIC_WAIT_RUNTIME = "msvcp140_atomic_wait.dll";

	/** The folder name under {@code java.io.tmpdir} for extracted files */
	static final String TOOL_CACHE = "org.daldaren.acorn.rocks";

	private CachedFiles() {}
}
