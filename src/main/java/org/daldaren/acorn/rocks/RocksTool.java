/*
 * Starts RevisionTool by calling its static run(String[], Path) through reflection. When
 * org.rocksdb is missing from the caller's loader, it builds a loader over this code location plus
 * a rocksdbjni jar. The jar is found in a sibling lib directory, or extracted into a temp cache
 * whose directory is handed to run. Any throwable ends the process with status 5.
 */
package org.daldaren.acorn.rocks;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Launcher for RevisionTool. Runs it directly when {@code org.rocksdb} is
 * already loadable, otherwise loads it in a class loader that also sees a
 * rocksdbjni jar, either from the sibling {@code lib} directory or extracted
 * from this tool's own jar.
 */
public final class RocksTool {

    private static final String TOOL = "org.daldaren.acorn.rocks.RevisionTool";
    /**
     * Exit status for every failure this launcher reports or catches.
     */
    private static final int FAILED = 5;

    private RocksTool() {}

    public static void main(String[] args) {
	int code;
	try {
	    code = run(args);
	} catch (Throwable t) {
	    System.err.println("RocksTool failed: " + t);
	    t.printStackTrace();
	    code = FAILED;
	}
	System.exit(code);
    }

    static int run(String[] args) throws Throwable {
	ClassLoader ownLoader = RocksTool.class.getClassLoader();
	// Nothing was extracted on this path, so no cache directory is passed.
	if (loadable("org.rocksdb.RocksDB", ownLoader))
	    return invoke(ownLoader, args, null);

	Path codePath = Paths.get(RocksTool.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	Path rocksJar;
	Path cacheDir = null;
	if (Files.isDirectory(codePath)) {
	    rocksJar = findJar(codePath.toAbsolutePath().getParent().resolve("lib"));
	    if (rocksJar == null) {
		System.err.println("RocksTool: org.rocksdb is not on the class path, and "
			+ codePath.toAbsolutePath().getParent().resolve("lib") + " has no rocksdbjni-*.jar");
		return FAILED;
	    }
	} else {
	    // Running from a jar: extract the nested rocksdbjni jar into a cache
	    // directory named after its size and CRC, then drop older versions.
	    try (JarFile jar = new JarFile(codePath.toFile())) {
		JarEntry entry = nestedJar(jar);
		// JarEntry reports -1 when size or CRC is unknown, and both are needed to name the cache
		// and check the extracted copy.
		if (entry == null || entry.getSize() < 0 || entry.getCrc() < 0) {
		    System.err.println("RocksTool: " + codePath + " holds no lib/rocksdbjni-*.jar");
		    return FAILED;
		}
		// Example: size 1000 and CRC 255 give the directory
		// org.daldaren.acorn.rocks/rocksdbjni-1000-ff under the temp directory.
		cacheDir = Paths.get(System.getProperty("java.io.tmpdir"), "org.daldaren.acorn.rocks",
			"rocksdbjni-" + entry.getSize() + "-" + Long.toHexString(entry.getCrc()));
		String name = entry.getName();
		rocksJar = cacheDir.resolve(name.substring(name.lastIndexOf('/') + 1));
		// The predicate accepts an existing copy only when its size and full-file CRC both match
		// the nested entry.
		CachedFiles.extract(() -> jar.getInputStream(entry), rocksJar,
			f -> Files.size(f) == entry.getSize()
				&& CachedFiles.crc(f, Long.MAX_VALUE) == entry.getCrc());
	    }
	    CachedFiles.removeOtherVersions(cacheDir);
	}
	try (URLClassLoader loader = new URLClassLoader(new URL[] { codePath.toUri().toURL(), rocksJar.toUri().toURL() },
		ClassLoader.getPlatformClassLoader())) {
	    return invoke(loader, args, cacheDir);
	}
    }

    private static boolean loadable(String name, ClassLoader loader) {
	try {
	    // Passing false checks presence without running static initializers, and a LinkageError
	    // also counts as not loadable.
	    Class.forName(name, false, loader);
	    return true;
	} catch (ClassNotFoundException | LinkageError e) {
	    return false;
	}
    }

    private static int invoke(ClassLoader loader, String[] args, Path cache) throws Throwable {
	Class<?> tool = Class.forName(TOOL, true, loader);
	Method method = tool.getMethod("run", String[].class, Path.class);
	try {
	    // run is static, so the receiver is null, and its Integer result is unboxed.
	    return (Integer) method.invoke(null, args, cache);
	} catch (InvocationTargetException e) {
	    // Unwraps the reflection wrapper so main prints the tool's own exception.
	    throw e.getCause();
	}
    }

    private static JarEntry nestedJar(JarFile jar) {
	for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
	    JarEntry entry = entries.nextElement();
	    if (isRocksJar(entry.getName()))
		return entry;
	}
	return null;
    }

    private static Path findJar(Path lib) {
	try {
	    if (!Files.isDirectory(lib))
		return null;
	    try (DirectoryStream<Path> ds = Files.newDirectoryStream(lib, "rocksdbjni-*.jar")) {
		for (Path p : ds) {
		    // Applies the same name filter as the nested lookup, which excludes sources jars; with
		    // several matches, the first the stream yields wins.
		    if (isRocksJar("lib/" + p.getFileName()))
			return p;
		}
	    }
	} catch (IOException ioe) {
	    // Treated as no jar found.
	}
	return null;
    }

    private static boolean isRocksJar(String name) {
	// Example: lib/rocksdbjni-a.jar passes, while lib/rocksdbjni-a-sources.jar fails.
	return name.startsWith("lib/rocksdbjni-") && name.endsWith(".jar") && !name.endsWith("-sources.jar");
    }

}
