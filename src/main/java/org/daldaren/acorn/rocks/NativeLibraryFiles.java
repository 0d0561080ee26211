package org.daldaren.acorn.rocks;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import org.rocksdb.RocksDB;
import org.rocksdb.util.Environment;

/**
 * Finds the native library file that rocksdbjni bundles, and extracts it.
 */
final class NativeLibraryFiles {

	/** Number of leading bytes whose CRC identifies a build. */
	private static final int HEAD = 64 * 1024;

	private NativeLibraryFiles() {}

	static final class Library {

		final URL resource;

		/** Size in bytes. */
		final long length;

		/** CRC of the first {@link #HEAD} bytes. */
		final long head;

		Library(URL resource, long length, long head) {
			this.resource = resource;
			this.length = length;
			this.head = head;
		}

		/** A folder name made of the size and the CRC of the head. */
		String key() {
			// For example, a length of 1000 and a head CRC of 255 give "rocksdbjni-1000-ff".
			return "rocksdbjni-" + length + "-" + Long.toHexString(head);
		}

	}

	/**
	 * Finds the bundled native library.
	 *
	 * @return null when there is no native library for this platform, or its size is unknown
	 */
	static Library find() throws IOException {
		URL resource = RocksDB.class.getClassLoader()
				.getResource(Environment.getJniLibraryFileName("rocksdb"));
		if (resource == null)
			return null;
		URLConnection connection = resource.openConnection();
		long length = connection.getContentLengthLong();
		// An unknown length, reported as -1, or an empty file, gives null, because the length is
		// part of the validity check and the key.
		if (length <= 0)
			return null;
		try (InputStream in = connection.getInputStream()) {
			return new Library(resource, length, CachedFiles.crc(in, HEAD));
		}
	}

	/** Extracts, if the folder has nothing equal to the library. */
	static boolean extractNow(Library library, Path folder) throws IOException {
		// The resource name passed to find ("rocksdb") differs from the file name used on disk
		// here ("rocksdbjni").
		Path file = folder.resolve(NativeLibraries.libraryName());
		return CachedFiles.extract(
				() -> library.resource.openConnection().getInputStream(),
				file,
				existing -> Files.size(existing) == library.length
						&& CachedFiles.crc(existing, HEAD) == library.head);
	}

}
