package org.daldaren.acorn.rocks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.rocksdb.util.Environment;

/**
 * Extracts rocksdbjni's native library into a folder where Windows may load it from,
 * and loads it.
 */
final class NativeLibraries {

	private static final String NATIVE = "native";

	/** Overrides the folder tried first for the native library. */
	static final String DIR_PROPERTY = "org.daldaren.acorn.rocks.nativeDir";

	private NativeLibraries() {}

	/**
	 * Loads rocksdbjni's native library, trying these folders in this order,
	 * until the library loads, each under a key naming the library.
	 * <ol>
	 * <li>the folder named by {@link #DIR_PROPERTY}
	 * <li>the given folder
	 * <li>{@link CachedFiles#TOOL_CACHE} under {@code java.io.tmpdir}
	 * </ol>
	 * A folder whose path the system code page cannot encode is skipped.
	 * An extracted copy that no longer loads is extracted again.
	 *
	 * @return where it loaded
	 * @throws IOException when the library does not load from any of the folders
	 */
	static Path load(Path nativeDir, Log log) throws IOException {
		// The key folder is named by this library's size and head CRC, so different rocksdbjni
		// builds extract into separate folders.
		NativeLibraryFiles.Library library = NativeLibraryFiles.find();
		if (library == null)
			throw new IOException("rocksdbjni holds no native library for " + platform());
		URL runtime = runtimeResource();
		List<Path> folders = new ArrayList<>();
		String configured = System.getProperty(DIR_PROPERTY);
		if (configured != null && !configured.isEmpty())
			folders.add(Paths.get(configured));
		if (nativeDir != null)
			folders.add(nativeDir);
		// This last fallback is always tried.
		folders.add(Paths.get(System.getProperty("java.io.tmpdir"), CachedFiles.TOOL_CACHE, NATIVE));
		List<String> skipped = new ArrayList<>();

		for (Path base : folders) {
			Path folder = base.toAbsolutePath().resolve(library.key());
			// The path is checked before the folder is created, and again on the canonical path
			// after. Both can fail, for example when a link leads to a path the code page cannot
			// encode.
			if (!encodable(folder)) {
			    skipped.add(folder + ": the path has characters that the system code page (" + jnuEncoding() + ") cannot encode"); 
				continue;
			}

			String canonical;
			try {
				Files.createDirectories(folder);
				canonical = folder.toFile().getCanonicalPath();
			} catch (IOException | RuntimeException e) {
	            skipped.add(folder + ": " + e); 
				continue;
			}
			if (!encodable(Paths.get(canonical))) {
			    skipped.add(folder + ": its full path, " + canonical + ", has characters that the system code page (" + jnuEncoding() + ") cannot encode"); 
				continue;
			}

			boolean extracted = false;
			try {
				// Extraction failure skips this folder and moves on to the next one.
				extracted = extract(library, runtime, folder);
			} catch (IOException e) {
			    skipped.add(folder + ": " + e); 
				continue;
			}
			UnsatisfiedLinkError failure = tryLoad(folder, log);
			// A failure after a fresh extraction is not retried; only a copy left from an earlier
			// run gets one more extraction.
			if (failure != null && !extracted) {
                log.warn("Could not load the RocksDB library extracted earlier into " + folder + " (" + failure.getMessage() + "); extracting it again");
				try {
					Files.deleteIfExists(folder.resolve(libraryName()));
					extract(library, runtime, folder);
					failure = tryLoad(folder, log);
				} catch (IOException e) {
					// The failure is non-null here because the condition above only enters when a
					// load has failed.
					failure.addSuppressed(e);
				}
			}
			if (failure == null) {
				if (!skipped.isEmpty())
                    log.info("Loaded the RocksDB library from " + folder + "; before it: " + String.join("; ", skipped));
				// Older versions are only pruned after a successful load.
				CachedFiles.removeOtherVersions(folder);
				return folder;
			}
			skipped.add(diagnose(folder, failure));
		}
		// The message lists every folder tried with its reason, separated by "; ".
		throw new IOException(String.join("; ", skipped)
				+ ". -D" + DIR_PROPERTY + "=<folder> names a folder to extract the library into, tried first: one whose path " +
				"the code page can encode, that only this user can write");
	}

    private static UnsatisfiedLinkError tryLoad(Path folder, Log log) {
        try {
            loadFrom(folder, log);
            return null;
        } catch (UnsatisfiedLinkError e) {
            return e;
        }
    }

	static String libraryName() {
		return Environment.getJniLibraryFileName("rocksdbjni");
	}

	/**
	 *
	 * @param library what to extract
	 * @param runtime the runtime DLL to extract next to the library, or null
	 * @param folder where to extract
	 * @return true if the library was extracted now
	 * @throws IOException
	 */
	private static boolean extract(NativeLibraryFiles.Library library, URL runtime, Path folder) throws IOException {
		if (runtime != null) {
			URLConnection c = runtime.openConnection();
			byte[] bytes;
			try (InputStream in = c.getInputStream()) {
				bytes = in.readAllBytes();
			}
			// The runtime bytes are read fully so the same bytes give both the CRC and the content
			// that is written.
			long crc = CachedFiles.crc(new ByteArrayInputStream(bytes), Long.MAX_VALUE);
			CachedFiles.extract(() -> new ByteArrayInputStream(bytes),
					folder.resolve(CachedFiles.ATOMIC_WAIT_RUNTIME),
					file -> Files.size(file) == bytes.length && CachedFiles.crc(file, Long.MAX_VALUE) == crc);
		}
		return NativeLibraryFiles.extractNow(library, folder);
	}

	/**
	 * The runtime DLL is loaded first, so the library can resolve its imports from it.
	 */
	private static void loadFrom(Path folder, Log log) {
		Path aw = folder.resolve(CachedFiles.ATOMIC_WAIT_RUNTIME);
		if (Files.isRegularFile(aw)) {
			try {
				System.load(aw.toString());
			} catch (UnsatisfiedLinkError e) {
				// the library itself may still load without it
				log.warn("Could not load " + aw + ": " + e.getMessage());
			}
		}
		System.load(folder.resolve(libraryName()).toString());
	}

	/** The bundled runtime DLL, or null when there is none. */
	private static URL runtimeResource() {
		ClassLoader l = NativeLibraries.class.getClassLoader();
		// The class loader is null for the bootstrap loader, so the code source is checked
		// instead.
		URL u = l!=null ? l.getResource("lib/" + CachedFiles.ATOMIC_WAIT_RUNTIME) : null;
		if (u != null)
			return u;
		try {
			URL location = NativeLibraries.class.getProtectionDomain().getCodeSource().getLocation();
			Path code = Paths.get(location.toURI());
			// The code-source lookup applies only when the code is a directory, not a jar.
			if (!Files.isDirectory(code))
				return null;
			Path dll = code.toAbsolutePath().getParent().resolve("lib").resolve(CachedFiles.ATOMIC_WAIT_RUNTIME);
			if (!Files.isRegularFile(dll))
				return null;
			return dll.toUri().toURL();
		} catch (URISyntaxException | IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Whether the system code page can encode the absolute path; true when that cannot be told.
	 */
	static boolean encodable(Path path) {
		try {
			return Charset.forName(jnuEncoding()).newEncoder().canEncode(path.toAbsolutePath().toString());
		} catch (RuntimeException e) {
			// An unknown or unsupported encoding name counts as encodable, so the folder is not
			// skipped.
			return true;
		}
	}

	private static String jnuEncoding() {
		String encoding = System.getProperty("sun.jnu.encoding");
		// The default charset is used when the JVM does not report sun.jnu.encoding.
		return encoding != null ? encoding :Charset.defaultCharset().name();
	}

	/**
	 * Describes a failed load, with likely causes guessed from the error message.
	 */
	static String diagnose(Path folder, UnsatisfiedLinkError e) {
		String message = e.getMessage() != null ? e.getMessage() : e.toString();
		StringBuilder b = new StringBuilder("Could not load the RocksDB library ")
				.append(folder.resolve(libraryName()))
				.append(" (").append(platform()).append("): ").append(message).append('.');
		String m = message.toLowerCase(Locale.ROOT);
		if (m.contains("dependent libraries")) {
			List<String> missing = new ArrayList<>();
			for (String dll : new String[] { "vcruntime140", "vcruntime140_1", "msvcp140"})
				try {
					// These loads are probes only: each name that fails to load from the system
					// path is reported as missing.
					System.loadLibrary(dll);
				} catch (UnsatisfiedLinkError ignored) {
					missing.add(dll + ".dll");
				}
			if (!Files.isRegularFile(folder.resolve(CachedFiles.ATOMIC_WAIT_RUNTIME)))
				missing.add(CachedFiles.ATOMIC_WAIT_RUNTIME + " (not bundled here)");
			b.append(" A DLL it imports is missing");
			if (!missing.isEmpty())
				b.append(": not found ")
						.append(String.join(", ", missing));
			b.append(".")
			.append(" It needs the Microsoft Visual C++ 2015-2022 x64 runtime (msvcp140, vcruntime140,")
			.append(" vcruntime140_1, ")
			.append("msvcp140_atomic_wait").append("): install the Visual C++ Redistributable")
			.append(" (https://aka.ms/vs/17/release/vc_redist.x64.exe).");
		} else if (m.contains("procedure could not be found") || m.contains("entry point"))
			b.append(" A Visual C++ runtime DLL found first is older than the library needs:")
			.append(" update the Visual C++ 2015-2022 Redistributable (https://aka.ms/vs/17/release/vc_redist.x64.exe).");
		else if (m.contains("access is denied") || m.contains("blocked") || m.contains("policy") || m.contains("device guard"))
			b.append(" An application control policy (AppLocker, WDAC, an antivirus) may block DLLs in ")
			.append(folder)
			.append(": allow that folder, or start with a java.io.tmpdir it allows.");
		else if (m.contains("already loaded in another classloader"))
			b.append(" This JVM loaded it from there before, in a class loader that is gone")
			.append(" (a bundle that was updated or refreshed): another folder, or a restart, loads it.");
		else if (m.contains("not a valid win32") || m.contains("32-bit") || m.contains("bad exe") || m.contains("can't load"))
			b.append(" The file is damaged or for another architecture: delete ").append(folder)
			.append(" so that it is extracted again.");
		// The encoding note is added after any cause-specific advice.
		if (!encodable(folder))
			b.append(" Its path has characters that the system code page (").append(jnuEncoding())
				.append(") cannot encode.");
		return b.toString();
	}

	private static String platform() {
		return System.getProperty("os.name") + " " + System.getProperty("os.arch");
	}

	interface Log {

		void info(String message);

		void warn(String message);

	}
}
