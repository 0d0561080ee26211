package org.daldaren.acorn.rocks;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.rocksdb.FlushOptions;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.Status;
import org.rocksdb.WriteOptions;

/**
 * The command line tool that lists, rolls back, restores and converts a RocksDB Acorn database
 * while the application is stopped.
 *
 * <p>What the tool removes goes to an archive, under {@code recovery/} in the database, and
 * {@code restore} puts a complete one back: its revisions are the newest again, and whatever is
 * newer than the revision it goes on is archived first.
 *
 * <pre>{@code
 * java -jar org.daldaren.acorn.rocks_*.jar <db> list
 * java -jar org.daldaren.acorn.rocks_*.jar <db> drop 1
 * java -jar org.daldaren.acorn.rocks_*.jar <db> revision 105
 * java -jar org.daldaren.acorn.rocks_*.jar <db> restore <archive> --dry-run
 * java -jar org.daldaren.acorn.rocks_*.jar <db> delete-archive <archive>
 * java -jar org.daldaren.acorn.rocks_*.jar <db> convert-to-rocksdb
 * java -jar org.daldaren.acorn.rocks_*.jar <db> convert-to-files
 * java -jar org.daldaren.acorn.rocks_*.jar <db> salvage
 * }</pre>
 *
 * <p>Exit codes: 0 done, 2 usage, 3 cannot open the database, 4 refused -- nothing was changed --
 * and 5 failed. Java itself exits with 1 when the tool does not run.
 */
public final class RevisionTool {

	/** The command is done. */
	static final int DONE = 0;
	/** The arguments are wrong. The usage is printed. */
	static final int USAGE = 2;
	/** The database cannot be opened: not a folder, in use, or not an Acorn database. */
	static final int CANNOT_OPEN = 3;
	/** The request is refused. Nothing was changed. */
	static final int REFUSED = 4;
	/** The command failed. */
	static final int FAILED = 5;

	private static final String JAR = "java -jar org.daldaren.acorn.rocks_<version>.jar";
	private static final String USAGE_TEXT = String.join(System.lineSeparator(),
			"usage: " + JAR + " <db folder> list",
			"       " + JAR + " <db folder> drop <n> [--no-archive] [--dry-run]",
			"       " + JAR + " <db folder> revision <R> [--no-archive] [--dry-run]",
			"       " + JAR + " <db folder> restore < archive> [--no-archive] [--dry-run]",
			"       " + JAR + " <db folder> delete-archive < archive> [--dry-run]",
			"       " + JAR + " <db folder> convert-to-rocksdb [--dry-run]",
			"       " + JAR + " <db folder> convert-to-files [--dry-run]",
			"       " + JAR + " <db folder> salvage [--dry-run]",
			"",
			"<db folder> is the database folder that holds rocks, e.g. <workspace>/db. Stop the application first.",
			"  list                      the revisions, newest first (name, commit time, state, head), then the archives",
			"  drop <n>                  removes the n newest committed revisions",
			"  revision <R>              makes revision R the head, removing every newer one",
			"  restore < archive>         puts a complete archive back: its revisions are the newest again, and what is",
			"                            newer than the revision it goes on now is archived first",
			"  delete-archive < archive>  deletes an archive for good, and frees the space on disk that list shows for it",
			"  convert-to-rocksdb        turns a file-store database into a RocksDB one, file for file; the file store's",
			"                            entries go into <db folder>.file-store-<time> beside it",
			"  convert-to-files          turns a RocksDB database into a file-store one, which any build opens; rocks goes",
			"                            into <db folder>.rocks-<time> beside it. Both verify every file, and a rerun",
			"                            finishes one that stopped half-way",
			"  salvage                   opens a database that lists files it does not have (a copy taken while the",
			"                            application ran) at its newest complete state, losing what came after; a copy",
			"                            of it as it was goes into <db folder>.rocks-broken-<time> first",
			"  --no-archive              deletes what drop, revision or restore remove, for good, instead of archiving it",
			"  --dry-run                 prints what would be done, and changes nothing",
			"What is removed goes to an archive in the database, recovery/<name>, which list shows. Archives",
			"stay until delete-archive deletes them.",
			"The next start of the application takes Acorn's rollback path, and rebuilds the indexes.",
			"Exit codes: 0 done, 2 usage, 3 cannot open the database, 4 refused, 5 failed; 1 is Java's own (the tool did not run).");

	/**
	 * Thrown wherever the tool stops, so that {@link #main} can turn it into a message and an exit
	 * code.
	 */
	private static final class Exit extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Exit(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final PrintStream out;
	private final PrintStream err;
	private String folderArgument;
	private String command;
	/** The number of {@code drop} and the revision of {@code revision}. */
	private int value;
	private String archive;
	private boolean dryRun;
	private boolean noArchive;

	RevisionTool(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
	}

	/**
	 * @param args the database folder and the command
	 * @return the exit code
	 */
	public static int run(String[] args, Path cache) {
		return new RevisionTool(System.out, System.err).main(args, cache);
	}

	int main(String[] args, Path cache) {
		try {
			return execute(args, cache);
		} catch (Exit e) {
			err.println(e.getMessage());
			return e.code;
		} catch (Throwable t) {
			err.println("RocksTool failed: " + t);
			t.printStackTrace(err);
			return FAILED;
		}
	}

	private int execute(String[] args, Path cache) throws Exception {
		List<String> rest = new ArrayList<>();
		// Flags are taken from anywhere in the arguments, before the folder and command are fixed,
		// so "--dry-run list db" still counts the flag; whatever is not a flag keeps its order in
		// rest.
		for (String arg : args) {
			if (arg.equals("--dry-run")) {
				dryRun = true;
			} else if (arg.equals("--no-archive")) {
				noArchive = true;
			} else if (arg.equals("-h") || arg.equals("--help") || arg.equals("help") || arg.equals("/?")) {
				out.println(USAGE_TEXT);
				return DONE;
			} else {
				rest.add(arg);
			}
		}
		if (rest.size() < 2)
			throw usage(args, rest.isEmpty() ? "no database folder and command" : "no command");

		folderArgument = rest.get(0);
		// Lower-cased with the root locale, so "LIST" and "List" match too, and a Turkish default
		// locale cannot turn the "i" of "revision" or "delete-archive" into a dotless one.
		command = rest.get(1).toLowerCase(Locale.ROOT);
		switch (command) {
		case "list":
			if (rest.size() != 2 || dryRun || noArchive)
				throw usage(args, "list takes no more arguments");
			break;
		case "drop":
		case "revision":
			if (rest.size() != 3)
				throw usage(args, command + " takes one number");
			// Exactly 1 to 9 digits, so the number is never negative and never overflows an int:
			// "999999999" parses, while "-1", "+3" and ten digits are refused as usage rather than
			// failing in parseInt.
			if (!rest.get(2).matches("[0-9]{1,9}"))
				throw usage(args, command + " needs a number from 0 up, not \"" + rest.get(2) + "\"");
			value = Integer.parseInt(rest.get(2));
			break;
		case "restore":
		case "delete-archive":
			if (rest.size() != 3)
				throw usage(args, command + " takes the name of one archive");
			archive = Archives.name(rest.get(2));
			if (archive == null)
				throw usage(args, "\"" + rest.get(2) + "\" is not the name of an archive");
			if (noArchive && command.equals("delete-archive"))
				throw usage(args, "delete-archive takes no --no-archive");
			break;
		case "convert-to-rocksdb":
		case "convert-to-files":
		case "salvage":
			if (rest.size() != 2 || noArchive)
				throw usage(args, command + " takes no more arguments than --dry-run");
			// The conversions and salvage return here, before databaseFolder, because they must
			// accept a folder with no rocks folder (a file-store one) and take their own lock.
			return convert(args, cache);
		default:
			throw usage(args, "unknown command \"" + rest.get(1) + "\"");
		}

		// Only list, restore, delete-archive, drop and revision get here, and drop and revision
		// both fall to the default branch below.
		Path folder = databaseFolder(args);
		switch (command) {
		case "list":
			return list(folder, cache);
		case "restore":
			return restore(folder, cache);
		case "delete-archive":
			return deleteArchive(folder, cache);
		default:
			return rollback(folder, cache);
		}
	}

	/** The arguments are wrong: the usage, and what was really given. */
	private static Exit usage(String[] args, String reason) {
		StringBuilder s = new StringBuilder("RocksTool: " + reason + ". Arguments given:");
		boolean quote = false;
		for (String arg : args) {
			s.append(" [").append(arg).append(']');
			// The hint about an escaped closing quote is printed only when some argument holds a
			// quote, the sign that the shell kept one.
			quote |= arg.indexOf('"') >= 0;
		}
		if (args.length == 0)
			s.append(" none");
		s.append(System.lineSeparator());
		if (quote)
			s.append("A backslash just before a closing quote escapes the quote on Windows: ")
					.append("write \"C:/ws/db\", not \"C:\\ws\\db\\\".")
					.append(System.lineSeparator());
		return new Exit(USAGE, s + USAGE_TEXT);
	}

	/**
	 * The database folder that holds {@code rocks}.
	 *
	 * <p>A trailing quote, left where a backslash escaped the closing quote, is dropped, and the
	 * RocksDB folder itself is taken for the database folder above it.
	 */
	private Path databaseFolder(String[] args) throws Exit {
		String s = folderArgument;
		// On Windows "C:\ws\db\" arrives as C:\ws\db" because the backslash escaped the closing
		// quote; dropping the one trailing quote gives the folder back.
		if (s.endsWith("\""))
			s = s.substring(0, s.length() - 1);
		Path folder;
		try {
			folder = Paths.get(s).toAbsolutePath().normalize();
		} catch (InvalidPathException e) {
			throw usage(args, "\"" + folderArgument + "\" is not a path: " + e.getMessage());
		}
		if (!Files.isDirectory(folder))
			throw new Exit(CANNOT_OPEN, "RocksTool: " + folder + " is not a folder");
		Path name = folder.getFileName();
		// The step up is taken only when the folder itself has no rocks folder, is named rocks in
		// any case, and holds a CURRENT file, so a database folder that happens to be named rocks
		// is kept as given.
		if (!Files.isDirectory(folder.resolve("rocks")) && name != null
				&& name.toString().equalsIgnoreCase("rocks")
				&& Files.exists(folder.resolve("CURRENT")) && folder.getParent() != null) {
			out.println("note: " + folder + " is the RocksDB folder itself; using the database folder "
					+ folder.getParent());
			folder = folder.getParent();
		}
		if (!Files.isDirectory(folder.resolve("rocks"))) {
			// A file-store database gets its own message, because this tool cannot roll it back;
			// the check only runs once there is no rocks folder.
			if (isFileStore(folder))
				throw new Exit(CANNOT_OPEN, "RocksTool: " + folder + " holds a file-store Acorn database,"
						+ " not a RocksDB one. Roll it back by deleting its newest revision folders"
						+ " while the application is stopped.");
			throw new Exit(CANNOT_OPEN, "RocksTool: " + folder + " holds no RocksDB Acorn database:"
					+ " it has no rocks folder.");
		}
		return folder;
	}

	/** Converts the database in place to the other store, or salvages it. */
	private int convert(String[] args, Path cache) throws Exit, IOException {
		String s = folderArgument;
		if (s.endsWith("\""))
			s = s.substring(0, s.length() - 1);
		Path folder;
		try {
			folder = Paths.get(s).toAbsolutePath().normalize();
		} catch (InvalidPathException e) {
			throw usage(args, "\"" + folderArgument + "\" is not a path: " + e.getMessage());
		}
		if (!Files.isDirectory(folder))
			throw new Exit(CANNOT_OPEN, "RocksTool: " + folder + " is not a folder");
		Path name = folder.getFileName();
		// Unlike databaseFolder, this does not first check for a rocks folder below, because a
		// file-store database may have none; the step up is still taken for a folder named rocks
		// with a CURRENT file.
		if (name != null && name.toString().equalsIgnoreCase("rocks")
				&& Files.exists(folder.resolve("CURRENT")) && folder.getParent() != null) {
			out.println("note: " + folder + " is the RocksDB folder itself; using the database folder "
					+ folder.getParent());
			folder = folder.getParent();
		}
		// The library is loaded before any StoreConversion call, since converting and salvaging
		// open RocksDB.
		loadLibrary(cache);
		try {
			if (command.equals("convert-to-rocksdb"))
				StoreConversion.toRocks(folder, dryRun, out);
			else if (command.equals("convert-to-files"))
				StoreConversion.toFiles(folder, dryRun, out);
			else
				StoreConversion.salvage(folder, dryRun, out);
		} catch (StoreConversion.Refused e) {
			throw new Exit(e.code, e.getMessage());
		} catch (RocksDBException e) {
			throw new Exit(FAILED, "RocksTool: " + command + " failed: " + e.getMessage());
		}
		return DONE;
	}

	/**
	 * Whether the folder holds a file-store database: it has a {@code main.state} file, or a folder
	 * named like a revision.
	 */
	private static boolean isFileStore(Path folder) {
		// Any IOException while looking counts as not a file store, so the caller falls through to
		// the plain "no rocks folder" message.
		try {
			if (Files.isRegularFile(folder.resolve("main.state")))
				return true;
			// Only folders are streamed, and a name counts as a revision when revisionNumber gives
			// 0 or more.
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(folder, Files::isDirectory)) {
				for (Path p : ds)
					if (RocksLayout.revisionNumber(p.getFileName().toString()) >= 0)
						return true;
			}
		} catch (IOException ignored) {
		}
		return false;
	}

	/** Loads the rocks library. */
	private void loadLibrary(Path cache) throws Exit, IOException {
		Path folder;
		try {
			// Info messages are dropped and only warnings reach err, so the tool's own output
			// stays the command's.
			folder = NativeLibraries.load(cache, new NativeLibraries.Log() {
				@Override
				public void info(String message) {
				}

				@Override
				public void warn(String message) {
					err.println("warning: " + message);
				}
			});
		} catch (IOException e) {
			throw new Exit(FAILED, "RocksTool: " + e.getMessage());
		}
		// The library is loaded from the folder that NativeLibraries.load returned.
		RocksDB.loadLibrary(List.of(folder.toString()));
	}

	/**
	 * Loads the library, takes the database lock, and runs the work on the open database.
	 */
	private int withDatabase(Path folder, Path cache, Work work) throws Exit, IOException {
		loadLibrary(cache);
		// The lock is taken before the open and closed after withOpenDatabase returns, so the
		// database is closed before the lock goes.
		try (StoreConversion.DatabaseLock lock = StoreConversion.DatabaseLock.take(folder)) {
			return withOpenDatabase(folder, work);
		} catch (StoreConversion.Refused e) {
			throw new Exit(e.code, e.getMessage());
		}
	}

	private int withOpenDatabase(Path folder, Work work) throws Exit, IOException {
		Path rocks = folder.resolve("rocks");
		try (@SuppressWarnings("resource") Options options = RocksLayout.options(false,
				Long.getLong("org.daldaren.acorn.rocks.minBlobSize", 0))) {
			RocksDB db;
			try {
				db = RocksDB.open(options, rocks.toString());
			} catch (RocksDBException e) {
				// The open is the first thing that meets a running application's lock, so its
				// failure is CANNOT_OPEN, not FAILED.
				throw new Exit(CANNOT_OPEN, "RocksTool: " + openFailure(rocks, e));
			}
			try {
				byte[] format;
				try {
					format = db.get(RocksLayout.FORMAT_KEY);
				} catch (RocksDBException e) {
					throw new Exit(CANNOT_OPEN, "RocksTool: cannot read " + rocks + ": " + e.getMessage());
				}
				// The format key tells an Acorn database from any other RocksDB one; a missing key
				// and a different layout are both refused before the work runs.
				if (format == null)
					throw new Exit(CANNOT_OPEN, "RocksTool: " + rocks + " is a RocksDB database, but not an"
							+ " Acorn one: it has no acorn-rocks-2 format key.");
				String f = new String(format, StandardCharsets.UTF_8);
				if (!"acorn-rocks-2".equals(f))
					throw new Exit(CANNOT_OPEN, "RocksTool: " + rocks + " has key layout " + f + "; this"
							+ " tool reads acorn-rocks-2.");
				return work.run(db);
			} catch (RocksDBException e) {
				throw new Exit(FAILED, "RocksTool: " + rocks + ": " + e.getMessage());
			} finally {
				try {
					try (@SuppressWarnings("resource") FlushOptions fo = new FlushOptions().setWaitForFlush(true)) {
						db.flush(fo);
					}
				} catch (RocksDBException e) {
					err.println("warning: could not flush " + rocks + " (its log is replayed at the next"
							+ " open): " + e.getMessage());
				}
				try {
					db.closeE();
				} catch (RocksDBException e) {
					err.println("warning: could not close " + rocks + " cleanly: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Turns the two ways an open fails first into messages that name them: the lock file cannot be
	 * created (the application did not stop), and the CURRENT file does not exist (not a RocksDB
	 * database at all).
	 */
	private static String openFailure(Path folder, RocksDBException e) {
		Status s = e.getStatus();
		String message = e.getMessage() != null ? e.getMessage().strip() : "";
		String state = s != null && s.getState() != null ? s.getState() : "";
		Status.Code code = s != null ? s.getCode() : null;
		// Both the message and the status state are searched, since the text may be in either;
		// anything else gives the plain message.
		if (code == Status.Code.IOError && (message.contains("Failed to create lock file")
				|| state.contains("Failed to create lock file")))
			return "the database " + folder + " is in use: stop the application first. (RocksDB: " + message + ")";
		if (code == Status.Code.InvalidArgument && (message.contains("does not exist") || state.contains("does not exist")))
			return folder + " is not a RocksDB database: it has no CURRENT file. Nothing was changed."
					+ " (RocksDB: " + message + ")";
		return "cannot open " + folder + ": " + message;
	}

	private interface Work {
		/** @return the exit code of the command */
		int run(RocksDB db) throws Exit, IOException, RocksDBException;
	}

	/** {@code list}: the revisions, the purge point and the archives. */
	private int list(Path folder, Path cache) throws Exit, IOException {
		return withDatabase(folder, cache, db -> {
			Revisions r = Revisions.scan(db);
			Set<String> directories = RocksLayout.names(db, new byte[0], true);
			List<Archives.Archive> archives = Archives.list(db);
			int w = r.purgePoint();
			int head = r.head();
			out.println("database: " + folder + " (RocksDB store " + folder.resolve("rocks") + ")");
			if (r.hasMainState()) {
				int headDir = r.mainStateHeadDir();
				out.println("main.state: " + (headDir >= 0
						? "headDir=" + headDir + ", the next working revision"
						: "present, but not readable as MainState"));
			} else {
				out.println("main.state: absent: the next start takes Acorn's rollback path,"
						+ " from the newest committed revision");
			}
			out.println("purge point: " + (w >= 0
					? w + " (the revisions below it may be incomplete and cannot be restored)"
					: "none"));
			out.println("head: " + (head >= 0 ? head : "none"));
			out.println("archives: " + (archives.isEmpty() ? "none"
					: archives.size() + " in recovery/, listed after the revisions"
							+ " (restore <name> puts a complete one back, delete-archive <name> deletes one)"));
			printFiles(folder);
			// Roots that are not listed as directories, and the recovery root, are skipped so that
			// archives show only in their own lines below.
			for (Revisions.Root root : r.roots) {
				if (!directories.contains(root.name) || root.name.equals("recovery"))
					continue;
				// The state comes from the first matching rule: baseline; not a numbered revision;
				// uncommitted with a head.state, "invalid"; uncommitted below the head, "data (no
				// head)"; uncommitted otherwise; committed below the purge point, "unrestorable";
				// else "committed".
				String state = root.baseline ? "baseline"
						: root.number < 0 ? "other"
						: !r.committed(root.number)
								? (r.hasHeadState(root) ? "invalid"
										: root.number < head ? "data (no head)" : "uncommitted")
								: root.number < w ? "unrestorable" : "committed";
				out.println(root.name + "\t" + (root.time != null ? Rollback.format(root.time) : "-")
						+ "\t" + state + "\t" + (root.isRevision() && root.number == head ? "head" : ""));
			}
			for (Archives.Archive a : archives) {
				String time = Archives.time(a);
				out.println("recovery/" + a.name + "\t" + (time != null ? time : "-") + "\t" + a.state
						+ "\t\t" + describe(db, r, a, archives));
			}
			return DONE;
		});
	}

	/** What an archive holds, and whether a restore could put it back: for {@code list}. */
	private static String describe(RocksDB db, Revisions r, Archives.Archive a, List<Archives.Archive> all)
			throws IOException {
		Archives.Record rec = a.record;
		StringBuilder s = new StringBuilder("revisions ").append(
				Archives.shown(db, a.name, a.rootsNewestFirst(), ","));
		if (rec != null)
			s.append(" on ").append(rec.base);
		s.append(", ").append(Archives.sizes(db, a));
		if (rec != null)
			s.append(", ").append(rec.request).append(" (").append(rec.by).append(')');
		if (a.state == Archives.State.COMPLETE) {
			try {
				// A complete archive is only called restorable when resolveRestore accepts it now;
				// the reason for a refusal is shown instead.
				r.resolveRestore(a, all);
				s.append(", restorable");
			} catch (Revisions.Refused e) {
				s.append(", cannot be restored: ").append(e.getMessage());
			}
		} else if (a.state == Archives.State.PARTIAL) {
			s.append(", a copy that did not finish: cannot be restored");
		} else {
			s.append(", made by Acorn's rollback after a crash: cannot be restored");
		}
		return s.toString();
	}

	/**
	 * What the folder says outside the database: the request file that waits for the next start, a
	 * misnamed one, the last rollback and the last refused request.
	 */
	private void printFiles(Path folder) {
		Path request = folder.resolve("rollback.txt");
		if (Files.exists(request))
			out.println("request: " + request + " is waiting for the next start: " + firstLine(request));
		Path misnamed = folder.resolve("rollback.txt.txt");
		if (Files.exists(misnamed))
			out.println("request: " + misnamed + " makes the application refuse to start: rename it to "
					+ "rollback.txt");
		Path done = folder.resolve("rollback.done.txt");
		if (Files.exists(done))
			out.println("last rollback: " + keyValues(done, "time", "request", "head", "removed",
					"archive", "archive-deleted", "restored", "by"));
		Path failed = folder.resolve("rollback.failed.txt");
		if (Files.exists(failed))
			out.println("refused request: " + keyValues(failed, "reason"));
	}

	private static String firstLine(Path file) {
		try {
			String[] lines = Rollback.decode(Files.readAllBytes(file)).split("\r\n|\r|\n");
			for (String line : lines) {
				line = line.strip();
				if (!line.isEmpty() && !line.startsWith("#"))
					return "\"" + line + "\"";
			}
			return "(no request in it)";
		} catch (IOException e) {
			return "(unreadable: " + e.getMessage() + ")";
		}
	}

	/** The given {@code key=} lines of a file, on one line each. */
	private static String keyValues(Path file, String... keys) {
		try {
			List<String> found = new ArrayList<>();
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
				for (String key : keys)
					if (line.startsWith(key + "="))
						found.add(line.strip());
			return String.join(", ", found);
		} catch (IOException e) {
			return "(unreadable: " + e.getMessage() + ")";
		}
	}

	/** {@code drop n} and {@code revision R}: archives what is newer and makes the revision the head. */
	private int rollback(Path folder, Path cache) throws Exit, IOException {
		// A pending rollback.txt is checked before the database is opened, so that a request file
		// and this command cannot both apply.
		refusePending(folder);
		String asked = command + " " + value;
		return withDatabase(folder, cache, db -> {
			Revisions r = Revisions.scan(db);
			Revisions.Plan plan;
			try {
				plan = r.resolve(new Revisions.Request(command.equals("drop"), value, null));
			} catch (Revisions.Refused e) {
				List<String> targets = new ArrayList<>();
				// Up to 21 targets are asked for so that the 21st shows as "..." and the message
				// says there are more than 20.
				for (int d : r.targets(21))
					targets.add(targets.size() == 20 ? "..." : Integer.toString(d));
				throw new Exit(REFUSED, "refused: " + asked + ": " + e.getMessage()
						+ ". Nothing was changed."
						+ (targets.isEmpty() ? ""
								: System.lineSeparator() + "rollback targets, newest first: "
										+ String.join(", ", targets)));
			}

			out.println("database: " + folder + " (RocksDB store " + folder.resolve("rocks") + ")");
			out.println("request: " + asked);
			if (plan.nothingToDo()) {
				out.println("nothing to do: " + (plan.target >= 0
						? "revision " + plan.target + " is the head already"
						: "the database has no committed revision"));
				return DONE;
			}
			out.println("head: " + plan.from + " -> " + plan.target);
			out.println("removes: " + String.join(", ", Revisions.with(plan.removed, "main.state")));
			// With --no-archive nothing is archived, and target is then null just as when there is
			// nothing to keep.
			Target target = noArchive ? null : target(db, r, plan, asked, null);
			printTarget(target, plan.removed);
			List<String> warnings = List.of();
			List<String> partials = List.of();
			// Without an archive, the removed revisions are checked against the archives that
			// depend on them, and partial archives of the same rollback are deleted with them.
			if (target == null) {
				List<Archives.Archive> all = Archives.list(db);
				warnings = r.orphaned(all, plan.removed, null);
				partials = partials(all, Archives.Record.of(r, plan, asked, "RocksTool"));
			}
			for (String w : warnings)
				out.println("warning: " + w);
			// The dry run stops after all the checks and the printed plan, before any write.
			if (dryRun) {
				out.println("dry run: nothing was changed");
				return DONE;
			}

			long bytes = -1;
			List<byte[][]> ranges;
			try (WriteOptions wo = new WriteOptions()) {
				// The archive is written before the removal, so that if the removal fails the
				// removed revisions are still copied.
				bytes = archive(db, wo, target);
				ranges = Revisions.apply(db, wo, plan, partials);
			} catch (Revisions.Unsynced e) {
				throw new Exit(FAILED, "RocksTool: " + e.getMessage() + ". Closing the database flushed"
						+ " it, which makes the removal durable unless a warning above says the flush"
						+ " failed. Run list to see whether revision " + plan.target + " is the head"
						+ " before rolling back again.");
			}
			// Writing the files beside the database only warns on failure, since the database
			// change is already done.
			record(db, folder, asked, plan.target, plan.removed, target, bytes, null, warnings,
					"after it rolled back to revision " + plan.target);
			out.println("removed: " + String.join(", ", Revisions.with(plan.removed, "main.state"))
					+ "; revision " + plan.target + " is the head");
			// Compaction runs after the record is written, since it only frees space and a failure
			// only warns.
			compact(db, ranges);
			out.println("The next start of the application takes Acorn's rollback path"
					+ " from revision " + plan.target + ": it discards the indexes and caches"
					+ " of the removed revisions, and rebuilds them.");
			if (target != null) {
				String undo = Rollback.toolCommand(folder) + " restore " + target.name;
				out.println("To undo it, with the application stopped, run in cmd.exe:");
				out.println("  " + undo);
				out.println("or in PowerShell:");
				out.println("  & " + undo);
			}
			return DONE;
		});
	}

	/**
	 * Refuses a command while a request file waits for the next start of the application; a dry run
	 * only notes it.
	 */
	private void refusePending(Path folder) throws Exit {
		Path request = folder.resolve("rollback.txt");
		if (!Files.exists(request))
			request = folder.resolve("rollback.txt.txt");
		if (Files.exists(request)) {
			String waiting = request + " is waiting for the next start of the application: " + firstLine(request);
			// A dry run changes nothing, so it only notes the pending request instead of refusing.
			if (!dryRun)
				throw new Exit(REFUSED, "refused: " + waiting + ". Delete it first, or start the application"
						+ " to carry it out, so that the two do not add up. Nothing was changed.");
			out.println("note: " + waiting);
		}
	}

	/** Where the removed revisions are archived. */
	private static final class Target {
		/** Where it is made. */
		final String name;
		/** The archive of the same rollback that is there already, or null. */
		final Archives.Archive existing;
		/** The record of the archive. */
		final Archives.Record planned;

		Target(String name, Archives.Archive existing, Archives.Record planned) {
			this.name = name;
			this.existing = existing;
			this.planned = planned;
		}

		/** A run of the same rollback has already made it, complete. */
		boolean kept() {
			// Only a complete archive is kept as it is; a partial one with the same target is
			// written again.
			return existing != null && existing.state == Archives.State.COMPLETE;
		}
	}

	/**
	 * The archive the removals go to: one that a run of the same rollback left, partial or complete
	 * with copies of the removed revisions, else a new one. The archive being restored is never
	 * taken.
	 */
	private static Target target(RocksDB db, Revisions r, Revisions.Plan plan, String asked, String restoring)
			throws IOException {
		Archives.Record planned = Archives.Record.of(r, plan, asked, "RocksTool");
		for (Archives.Archive a : Archives.list(db))
			if (a.record != null && a.record.sameRollback(planned)
					&& !a.name.equals(restoring)
					&& (a.state == Archives.State.PARTIAL
							|| a.state == Archives.State.COMPLETE && Archives.holdsCopiesOf(db, a, plan.removed)))
				return new Target(a.name, a, planned);
		return new Target(Archives.freeName(db, ZonedDateTime.now()), null, planned);
	}

	/** Says where the removed revisions go. */
	private void printTarget(Target target, List<String> removed) {
		if (removed.isEmpty())
			return;
		if (target == null)
			out.println("archive: " + (noArchive
					? "none (--no-archive): they are deleted for good"
					: "none: none of them has a head.state, they are deleted"));
		else if (target.existing == null)
			out.println("archive: " + (dryRun ? "would move them to " : "moves them to ")
					+ "recovery/" + target.name + " (restore " + target.name + " puts them back)");
		else if (target.kept())
			out.println("archive: recovery/" + target.name + " holds them already,"
					+ " from a run of this same rollback that stopped: kept");
		else
			out.println("archive: recovery/" + target.name + ", the partial archive that a"
					+ " run of this same rollback left, is made again");
	}

	/** The partial archives that a run of the same rollback left, which are deleted with the removed revisions. */
	private List<String> partials(List<Archives.Archive> all, Archives.Record planned) {
		List<String> partials = Archives.partialsOf(all, planned);
		if (!partials.isEmpty())
			out.println("archive: " + Rollback.partialNames(partials)
					+ ", the copy that a run of this same rollback left, " + (dryRun ? "would be" : "is")
					+ " deleted with them");
		return partials;
	}

	/**
	 * Makes the archive, unless a complete one is kept, and returns the bytes it holds, or -1 when
	 * nothing is archived.
	 */
	private long archive(RocksDB db, WriteOptions wo, Target target) throws IOException {
		if (target == null)
			return -1;
		if (target.kept())
			return target.existing.record.bytes;
		long start = System.nanoTime();
		Archives.Record done = Archives.archive(db, wo, target.name, target.planned);
		out.println("archived: " + Archives.shown(db, target.name, done.roots.keySet(), ", ")
				+ " in recovery/" + target.name
				+ ": " + done.keys + " keys, " + Archives.size(done.bytes) + " of data,"
				+ " in " + (System.nanoTime() - start) / 1_000_000 + " ms");
		return done.bytes;
	}

	/** Writes rollback.done.txt (what was done) and revisions.txt (what is in the database). */
	private void record(RocksDB db, Path folder, String asked, int head, List<String> removed, Target target,
			long bytes, String restored, List<String> warnings, String after) {
		try {
			// The archive field is the target's name, "no" for --no-archive, or null when nothing
			// needed archiving.
			String archive = target != null ? target.name : noArchive ? "no" : null;
			Rollback.writeDone(folder, asked, head, removed, archive, bytes, restored, warnings, "RocksTool");
			// A successful command clears the record of the last refused request.
			Files.deleteIfExists(folder.resolve("rollback.failed.txt"));
			Rollback.writeListing(db, folder, "by RocksTool, " + after);
		} catch (IOException e) {
			err.println("warning: it is done, but rollback.done.txt or revisions.txt"
					+ " could not be written: " + e.getMessage());
		}
	}

	/** Compacts the removed key ranges, so that their space is freed on disk. */
	private void compact(RocksDB db, List<byte[][]> ranges) {
		long start = System.nanoTime();
		try {
			for (byte[][] range : ranges)
				db.compactRange(range[0], range[1]);
			out.println("compacted the removed ranges in " + (System.nanoTime() - start) / 1_000_000 + " ms");
		} catch (RocksDBException e) {
			err.println("warning: could not compact the removed ranges (later compactions reclaim the space): "
					+ e.getMessage());
		}
	}

	private Exit noSuchArchive(String asked, List<Archives.Archive> all) {
		return new Exit(REFUSED, "refused: " + asked + ": there is no archive recovery/" + archive
				+ ". Nothing was changed." + System.lineSeparator() + "archives: "
				+ (all.isEmpty() ? "none" : String.join(", ", Archives.names(all, null))));
	}

	/**
	 * {@code restore <archive>}: removes every revision that is newer than the one the archive is
	 * built on -- archiving them first -- and puts the archive's revisions in their place.
	 */
	private int restore(Path folder, Path cache) throws Exit, IOException {
		refusePending(folder);
		String asked = "restore " + archive;
		return withDatabase(folder, cache, db -> {
			Revisions r = Revisions.scan(db);
			List<Archives.Archive> all = Archives.list(db);
			Archives.Archive a = Rollback.find(all, archive);
			if (a == null)
				throw noSuchArchive(asked, all);

			Revisions.Restore restore;
			try {
				restore = r.resolveRestore(a, all);
			} catch (Revisions.Refused e) {
				List<String> complete = Archives.names(all, Archives.State.COMPLETE);
				throw new Exit(REFUSED, "refused: " + asked + ": " + e.getMessage()
						+ ". Nothing was changed."
						+ (complete.isEmpty() ? ""
								: System.lineSeparator()
										+ "complete archives: " + String.join(", ", complete)));
			}
			Revisions.Plan clear = restore.clear;
			Archives.Record rec = a.record;

			out.println("database: " + folder + " (RocksDB store " + folder.resolve("rocks") + ")");
			out.println("request: " + asked);
			String restores = Archives.shown(db, a.name, rec.roots.keySet(), ", ");
			out.println("restores: " + restores + " on revision " + rec.base
					+ " (" + Archives.sizes(db, a) + "), from " + rec.request + " at " + rec.time);
			out.println("head: " + (clear.from >= 0 ? clear.from : "none") + " -> " + restore.toHead());
			out.println("removes first: " + String.join(", ", Revisions.with(clear.removed, "main.state")));
			// Only revisions that the clear removes are archived; when it removes none, no archive
			// is made.
			Target target = !noArchive && restore.clearHasRevisions
					? target(db, r, clear, asked, a.name) : null;
			printTarget(target, clear.removed);
			List<String> warnings = List.of();
			List<String> partials = List.of();
			// Orphans and partial archives are only looked up when something is removed without an
			// archive.
			if (target == null && !clear.removed.isEmpty()) {
				warnings = r.orphaned(all, clear.removed, null);
				partials = partials(all, Archives.Record.of(r, clear, asked, "RocksTool"));
			}
			for (String w : warnings)
				out.println("warning: " + w);
			if (dryRun) {
				out.println("dry run: nothing was changed");
				return DONE;
			}

			long bytes = -1;
			List<byte[][]> ranges;
			try (WriteOptions wo = new WriteOptions()) {
				bytes = archive(db, wo, target);
				// The removals go before the put-back.
				ranges = new ArrayList<>(Revisions.remove(db, wo, restore.base(), clear.removed, partials));
				// The put-back must come after the removal: the restored revisions take names that
				// the removed ones may still hold.
				ranges.addAll(Archives.putBack(db, wo, a));
			} catch (Revisions.Unsynced e) {
				// The archive is still there when the write fails, so running restore again
				// finishes it.
				throw new Exit(FAILED, "RocksTool: " + e.getMessage() + ". Closing the database flushed it,"
						+ " unless a warning above says the flush failed. The archive recovery/"
						+ archive + " was kept: run restore " + archive + " again.");
			}
			record(db, folder, asked, restore.toHead(), clear.removed, target, bytes, archive, warnings,
					"after it restored recovery/" + archive);
			out.println("restored: " + restores + ", and deleted recovery/" + archive
					+ "; revision " + restore.toHead() + " is the head");
			compact(db, ranges);
			out.println("The next start of the application takes Acorn's rollback path"
					+ " to revision " + restore.toHead() + ": it discards the indexes and caches"
					+ " of the removed revisions, and rebuilds them.");
			return DONE;
		});
	}

	/** {@code delete-archive <archive>}: states what will go away, and deletes the archive for good. */
	private int deleteArchive(Path folder, Path cache) throws Exit, IOException {
		refusePending(folder);
		String asked = "delete-archive " + archive;
		return withDatabase(folder, cache, db -> {
			List<Archives.Archive> all = Archives.list(db);
			Archives.Archive a = Rollback.find(all, archive);
			if (a == null)
				throw noSuchArchive(asked, all);
			Revisions r = Revisions.scan(db);

			out.println("database: " + folder + " (RocksDB store " + folder.resolve("rocks") + ")");
			out.println("request: " + asked);
			out.println("deletes: recovery/" + a.name + "\t" + a.state
					+ "\t" + describe(db, r, a, all));
			if (a.state == Archives.State.COMPLETE)
				out.println("note: its revisions are gone for good once it is deleted");
			// Nothing is removed from the revisions, so only archives that depend on this one are
			// warned about.
			for (String w : r.orphaned(all, List.of(), a.name))
				out.println("warning: " + w);
			if (dryRun) {
				out.println("dry run: nothing was changed");
				return DONE;
			}

			byte[][] range;
			try (WriteOptions wo = new WriteOptions()) {
				range = Archives.delete(db, wo, a.name);
			}
			// The deletion is recorded in the files beside the database.
			try {
				Rollback.archiveDeleted(folder, a.name);
				Rollback.writeListing(db, folder, "by RocksTool, after it deleted the archive " + a.name);
			} catch (IOException e) {
				err.println("warning: the archive is deleted, but rollback.done.txt or revisions.txt"
						+ " could not be written: " + e.getMessage());
			}
			out.println("deleted: recovery/" + a.name);
			compact(db, List.<byte[][]>of(range));
			return DONE;
		});
	}
}
