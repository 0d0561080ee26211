package org.daldaren.acorn.rocks;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.rocksdb.RocksDB;
import org.rocksdb.WriteOptions;

/**
 * How a rollback request is read, carried out and answered: a file
 * <code>rollback.txt</code> in the database folder.
 * <p>
 * The first line is the request:
 * <code>revision=N</code> or <code>revision N</code> makes revision N the
 * head, <code>drop=N</code>, <code>drop N</code> or a bare N up to 9 removes
 * the N newest revisions (a larger bare number is refused, so that a revision
 * number is never taken for a count), and <code>restore=&lt;archive&gt;</code>
 * or <code>restore &lt;archive&gt;</code> puts an archive back as the newest
 * revisions, what is newer than it first moved to an archive of its own.
 * <p>
 * The lines after it are <code>archive=&lt;name&gt;</code>, which keeps what a
 * rollback removes under that name in <code>recovery/</code>,
 * <code>archive=no</code>, which deletes what it removes for good, and
 * <code>from-head=H</code>, which makes the request apply only while revision
 * <code>H</code> is the head. Before the request is carried out, the file is
 * rewritten with the request resolved, so that a start after a crash does no
 * more than that.
 * <p>
 * <code>rollback.done.txt</code> records the rollback carried out last, and
 * <code>rollback.failed.txt</code> the reason a request was refused.
 */
final class Rollback {

	static final String REQUEST = "rollback.txt";
	static final String DONE = "rollback.done.txt";
	static final String FAILED = "rollback.failed.txt";
	static final String LISTING = "revisions.txt";

	/** The highest bare number accepted as a count. */
	static final int MAX_BARE_COUNT = 9;

	/** How much earlier than the head's commit a request may be saved before it is refused as stale. */
	static final long STALE_MARGIN_MS = 2000;

	/** The archive= value that deletes what a request removes for good. */
	static final String NO_ARCHIVE = "no";

	/**
	 * A request as its lines say it, resolved against the database by the
	 * caller: {@link #request} makes a rollback, {@link #restore} the restore
	 * of an archive.
	 */
	static final class Parsed {

		final Revisions.Request request;
		/** The name of an archive, from restore=. */
		final String restore;
		/** What from-head= asked for: the request applies only if this is the head. */
		final Integer fromHead;
		/** The request, as written on its first line. */
		final String line;
		/** The request as first written, from request= of a rewritten file, or null. */
		final String original;
		/** What a carried out request names, for a start after a crash, or null. */
		final List<String> removes;
		/** The name of the archive from archive=, "no" for archive=no, or null when there is none. */
		final String archive;
		/** A carried out restore's earlier base and head, for a start after a crash, or null. */
		final Integer base;
		final Integer toHead;
		/** The request is a bare number, which up to {@link Rollback#MAX_BARE_COUNT} is a count. */
		final boolean bare;

		Parsed(Revisions.Request request, String restore, Integer fromHead, String line, String original,
				List<String> removes, String archive, Integer base, Integer toHead, boolean bare) {
			this.request = request;
			this.restore = restore;
			this.fromHead = fromHead;
			this.line = line;
			this.original = original;
			this.removes = removes;
			this.archive = archive;
			this.base = base;
			this.toHead = toHead;
			this.bare = bare;
		}

		/** The request as first asked: the request= line, or else the first line. */
		String asked() {
			return original != null ? original : line;
		}

		/** Whether what the request removes goes to an archive, that is, not archive=no. */
		boolean keep() {
			return !NO_ARCHIVE.equals(archive);
		}

		String archiveName() {
			return keep() ? archive : null;
		}
	}

	static interface Log {

		void info(String message);

		void warn(String message);
	}

	/** A key=value line, with spaces around = allowed. */
	private static final Pattern KEY_VALUE = Pattern.compile("([A-Za-z-]+)\\s*=\\s*(.*)");
	/** A keyword line: drop 5, revision 17. */
	private static final Pattern KEYWORD = Pattern.compile("(?i)(drop|revision)\\s+(\\S+)");
	/** A restore request, with = or a space before the name. */
	private static final Pattern RESTORE = Pattern.compile("(?i)restore(?:\\s*=\\s*|\\s+)(.*)");
	private static final Pattern NUMBER = Pattern.compile("[0-9]{1,9}");
	private static final String FORMS = "write revision=N to go back to revision N,"
			+ " drop=N to remove the N newest revisions,"
			+ " or restore=< archive> to put an archive back";

	private Rollback() {
	}

	/** Reads a request as its lines say it, or refuses it saying what it lacks. */
	static Parsed parse(String text) throws Revisions.Refused {
		String line = null;
		String original = null;
		String restore = null;
		String archive = null;
		Revisions.Request request = null;
		Integer fromHead = null;
		Integer base = null;
		Integer toHead = null;
		List<String> removes = null;
		for (String raw : text.split("\r\n|\r|\n")) {
			String l = raw.strip();
			if (l.isEmpty() || l.startsWith("#"))
				continue;
			if (line == null) {
				line = l;
				restore = parseRestore(l);
				if (restore == null)
					request = parseRequest(l);
				continue;
			}
			Matcher m = KEY_VALUE.matcher(l);
			boolean kv = m.matches();
			String key = kv ? m.group(1).toLowerCase(Locale.ROOT) : "";
			String value = kv ? m.group(2).strip() : "";
			switch (key) {
			case "from-head":
				fromHead = number(value, l);
				break;
			case "request":
				// The request as first written, kept by a rewritten file
				original = value;
				break;
			case "removes":
				removes = new ArrayList<>();
				for (String name : value.split(","))
					if (!name.isBlank())
						removes.add(name.strip());
				break;
			case "archive":
				archive = parseArchive(value, l);
				break;
			case "base":
			case "to-head":
				if (restore == null)
					throw new Revisions.Refused("it has the line \"" + l
							+ "\", which only a restore= request has");
				if (key.equals("base"))
					base = number(value, l);
				else
					toHead = number(value, l);
				break;
			default:
				throw new Revisions.Refused("it has the line \"" + l + "\" after the request \"" + line
						+ "\": only one request, and then from-head=H and archive=no, may follow"
						+ " (put notes on lines that start with #)");
			}
		}
		if (line == null)
			throw new Revisions.Refused("it holds no request: " + FORMS);
		if (fromHead != null && request != null)
			request = new Revisions.Request(request.count, request.value, fromHead);
		return new Parsed(request, restore, fromHead, line, original, removes, archive, base, toHead,
				restore == null && NUMBER.matcher(line).matches());
	}

	private static Revisions.Request parseRequest(String line) throws Revisions.Refused {
		if (NUMBER.matcher(line).matches()) {
			int n = Integer.parseInt(line);
			if (n > MAX_BARE_COUNT)
				throw new Revisions.Refused("\"" + line + "\" is a bare number, which counts revisions"
						+ " to drop and is accepted only up to " + MAX_BARE_COUNT + ", so that a revision number"
						+ " is never taken for a count: write revision=" + n + " to go back to revision " + n
						+ ", or drop=" + n + " to remove the " + n + " newest revisions");
			return new Revisions.Request(true, n, null);
		}
		String key = null;
		String value = null;
		Matcher m = KEY_VALUE.matcher(line);
		if (m.matches()) {
			key = m.group(1);
			value = m.group(2).strip();
		} else if ((m = KEYWORD.matcher(line)).matches()) {
			key = m.group(1);
			value = m.group(2);
		}
		if (key != null)
			switch (key.toLowerCase(Locale.ROOT)) {
			case "drop":
				return new Revisions.Request(true, number(value, line), null);
			case "revision":
				return new Revisions.Request(false, number(value, line), null);
			}
		if (line.startsWith("-"))
			throw new Revisions.Refused("\"" + line + "\" is negative: " + FORMS);
		throw new Revisions.Refused("\"" + line + "\" is not a request: " + FORMS);
	}

	/** The name of an archive, or null when the line does not ask for a restore. */
	private static String parseRestore(String line) throws Revisions.Refused {
		Matcher m = RESTORE.matcher(line);
		if (!m.matches())
			return null;
		String name = Archives.name(m.group(1));
		if (name == null)
			throw new Revisions.Refused("\"" + line
					+ "\" needs the name of an archive, as revisions.txt lists them: restore=<name>");
		return name;
	}

	/**
	 * The name to give to the archive, "no" to delete what the request
	 * removes for good, or null for archive=yes.
	 */
	private static String parseArchive(String value, String line) throws Revisions.Refused {
		if (value.equalsIgnoreCase("yes"))
			return null;
		if (value.equalsIgnoreCase(NO_ARCHIVE))
			return NO_ARCHIVE;
		String name = Archives.name(value);
		// Only a name of the form this package generates is accepted
		if (name == null || !Archives.isGeneratedName(name))
			throw new Revisions.Refused("\"" + line + "\" is not archive=no"
					+ " (delete the removed revisions for good)"
					+ " or archive=yes (move them to an archive in recovery/, the default)");
		return name;
	}

	private static int number(String value, String line) throws Revisions.Refused {
		if (!NUMBER.matcher(value).matches())
			throw new Revisions.Refused("\"" + line + "\" needs a number from 0 up, not \"" + value + "\"");
		return Integer.parseInt(value);
	}

	/** Decodes a request as UTF-8 or UTF-16, with or without a byte order mark, as Windows Notepad may save it. */
	static String decode(byte[] b) {
		String s;
		if (b.length >= 3 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF)
			s = new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
		else if (b.length >= 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE)
			s = new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
		else if (b.length >= 2 && b[0] == (byte) 0xFE && b[1] == (byte) 0xFF)
			s = new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
		else if (b.length >= 2 && b[0] != 0 && b[1] == 0)
			// UTF-16 without a mark
			s = new String(b, StandardCharsets.UTF_16LE);
		else if (b.length >= 2 && b[0] == 0 && b[1] != 0)
			s = new String(b, StandardCharsets.UTF_16BE);
		else
			s = new String(b, StandardCharsets.UTF_8);
		// Drops any stray NUL characters
		return s.replace("\u0000", "");
	}

	/**
	 * Carries out a rollback request in the database folder, or refuses it.
	 *
	 * @return the key ranges it changed
	 */
	static List<byte[][]> consume(RocksDB db, WriteOptions writeOptions, Path dbFolder, Log log)
			throws IOException {
		removeTemporaryFiles(dbFolder);
		Path file = dbFolder.resolve(REQUEST);
		Path misnamed = dbFolder.resolve(REQUEST + ".txt");
		if (!Files.exists(file)) {
			// Windows can hide the extension, so a file saved as rollback.txt
			// may really be rollback.txt.txt
			if (Files.exists(misnamed))
				throw refused(db, dbFolder, misnamed, null, "it is named " + misnamed.getFileName()
						+ " (Windows can hide the second .txt): rename it to " + REQUEST, log);
			warnAboutStrayRequests(dbFolder, log);
			return List.of();
		}
		if (Files.exists(misnamed))
			throw refused(db, dbFolder, misnamed, null, "it is there beside " + REQUEST
					+ ", and which of the two requests is meant is not clear: delete the one that is not meant", log);
		warnAboutStrayRequests(dbFolder, log);
		log.info("Found the rollback request " + file);

		// One scan, which the request is checked and resolved against
		Revisions revisions = Revisions.scan(db);
		Parsed parsed = null;
		try {
			parsed = parse(decode(Files.readAllBytes(file)));
			// A request without from-head= is refused when saved before the
			// head was committed
			if (parsed.fromHead == null)
				refuseStale(file, revisions);
		} catch (Revisions.Refused e) {
			throw refused(db, dbFolder, file, parsed, e.getMessage(), log);
		}

		return parsed.restore != null
				? restore(db, writeOptions, dbFolder, file, parsed, revisions, log)
				: rollback(db, writeOptions, dbFolder, file, parsed, revisions, log);
	}

	/** Makes a revision the head: what is newer is removed, into an archive or for good. */
	private static List<byte[][]> rollback(RocksDB db, WriteOptions writeOptions, Path dbFolder, Path file,
			Parsed parsed, Revisions revisions, Log log) throws IOException {
		String asked = parsed.asked();
		String name = null;
		Archives.Archive existing = null;
		Archives.Record planned = null;
		Revisions.Plan plan;
		try {
			plan = revisions.resolve(parsed.request);
			refuseAmbiguous(parsed, plan, revisions);
			if (!plan.nothingToDo() && parsed.keep()) {
				// The name from archive=, or else a free one
				name = parsed.archiveName() != null ? parsed.archiveName() : Archives.freeName(db, ZonedDateTime.now());
				planned = Archives.Record.of(revisions, plan, asked, "startup");
				// An archive of that name is accepted only when it is of this
				// same rollback
				existing = Archives.get(db, name);
				refuseForeign(existing, planned);
			}
		} catch (Revisions.Refused e) {
			throw refused(db, dbFolder, file, parsed, e.getMessage(), log);
		}

		if (plan.nothingToDo()) {
			// An earlier start may have carried out this rewritten request and
			// stopped before it was recorded
			boolean earlier = parsed.removes != null && !parsed.request.count
					&& parsed.request.fromHead != null && parsed.request.fromHead != plan.target;
			List<String> removed = earlier ? parsed.removes : List.<String>of();
			String archive = earlier ? (parsed.keep() ? parsed.archiveName() : NO_ARCHIVE) : null;
			log.info("Rollback request \"" + asked + "\": " + (earlier
					? "carried out already, at an earlier start, to revision " + plan.target
					: "nothing to do, the head is " + (plan.target >= 0 ? "revision " + plan.target : "none")));
			finish(dbFolder, file, asked, plan.target, removed, archive,
					archiveBytes(db, archive), null, List.<String>of(), "startup", log);
			return earlier ? Revisions.ranges(removed, plan.target) : List.of();
		}

		log.info("Rollback request \"" + asked + "\": revision " + plan.target + " becomes the head in place of "
				+ plan.from + "; removes " + String.join(", ", plan.removed) + " and main.state, "
				+ (name != null ? "moving them to the archive recovery/" + name
						: "deleting them for good (archive=no)"));
		List<String> warnings = List.of();
		List<String> partials = List.of();
		if (name == null) {
			List<Archives.Archive> all = Archives.list(db);
			warnings = revisions.orphaned(all, plan.removed, null);
			partials = Archives.partialsOf(all, Archives.Record.of(revisions, plan, asked, "startup"));
		}
		for (String w : warnings)
			log.warn("Rollback request \"" + asked + "\": " + w);
		if (!partials.isEmpty())
			log.info("Rollback request \"" + asked + "\": deletes with them " + partialNames(partials)
					+ ", the copy of this same rollback that did not finish");

		// The file is rewritten with the request resolved before anything is
		// changed, so that a start after a crash does no more than this; a
		// file already rewritten so is kept as it is
		boolean pinned = !parsed.request.count && parsed.request.fromHead != null && parsed.removes != null
				&& (name != null ? name.equals(parsed.archiveName()) : !parsed.keep());
		if (!pinned) {
			try {
				writeAtomically(file, pinned(asked, plan, name != null ? name : NO_ARCHIVE));
			} catch (IOException e) {
				throw new IOException(file + " could not be rewritten before the rollback it asks for, which was"
						+ " not carried out: " + e.getMessage() + ". Nothing was changed."
						+ " Make the file writable, or delete it, then start again.", e);
			}
			log.info("Rewrote " + file + " as revision=" + plan.target + " from-head=" + plan.from
					+ " archive=" + (name != null ? name : NO_ARCHIVE));
		}

		// The archive is made first, so that a failure stops the rollback
		// before anything is removed
		long bytes = name != null
				? archive(db, writeOptions, file, plan.target, name, existing, planned, log)
				: -1L;
		List<byte[][]> ranges;
		try {
			// The partial archives of this same rollback are deleted in the
			// same batch
			ranges = Revisions.apply(db, writeOptions, plan, partials);
		} catch (Revisions.Unsynced e) {
			throw new IOException(e.getMessage() + ". " + file + " was kept, pinned to revision " + plan.target
					+ ": the next start records the rollback, or carries it out again if it was lost.", e);
		}
		log.info("Removed " + String.join(", ", plan.removed) + " and main.state"
				+ (partials.isEmpty() ? "" : ", and " + partialNames(partials) + ",")
				+ " in one write batch, and synced the log");
		finish(dbFolder, file, asked, plan.target, plan.removed, name != null ? name : NO_ARCHIVE,
				bytes, null, warnings, "startup", log);
		return ranges;
	}

	/** Puts an archive back as the newest revisions, what is newer than its base first removed. */
	private static List<byte[][]> restore(RocksDB db, WriteOptions writeOptions, Path dbFolder, Path file,
			Parsed parsed, Revisions revisions, Log log) throws IOException {
		String asked = parsed.asked();
		String where = "recovery/" + parsed.restore;
		String name = null;
		Archives.Archive existing = null;
		Archives.Record planned = null;
		List<String> warnings = List.of();
		List<String> partials = List.of();
		Revisions.Restore restore;
		try {
			List<Archives.Archive> all = Archives.list(db);
			Archives.Archive archive = find(all, parsed.restore);
			int h = revisions.head();
			if (archive == null) {
				// An earlier start may have carried out this rewritten restore,
				// which deleted the archive, and stopped before it was recorded
				if (parsed.fromHead != null && parsed.base != null && parsed.toHead != null
						&& parsed.removes != null && h == parsed.toHead) {
					log.info("Rollback request \"" + asked + "\": carried out already, at an earlier start:"
							+ " revision " + h + " is the head");
					String kept = parsed.keep() ? parsed.archiveName() : NO_ARCHIVE;
					finish(dbFolder, file, asked, h, parsed.removes, kept,
							archiveBytes(db, kept), parsed.restore, List.<String>of(),
							"startup", log);
					List<byte[][]> ranges = new ArrayList<>(Revisions.ranges(parsed.removes, parsed.base));
					ranges.add(Archives.range(parsed.restore));
					return ranges;
				}
				throw new Revisions.Refused("there is no archive " + where + (all.isEmpty()
						? ": the database has none"
						: "; the archives are " + String.join(", ", Archives.names(all, null))));
			}
			if (parsed.fromHead != null && h != parsed.fromHead
					&& (parsed.base == null || h != parsed.base)) {
				// The head may also be the base: an earlier start may have
				// removed what was newer before it stopped
				throw new Revisions.Refused("the request was made when the head was revision " + parsed.fromHead
						+ ", but the head is now " + (h >= 0 ? "revision " + h : "none")
						+ ": the database has changed since");
			}
			restore = revisions.resolveRestore(archive, all);
			if (parsed.base != null && parsed.base.intValue() != restore.base()
					|| parsed.toHead != null && parsed.toHead.intValue() != restore.toHead())
				throw new Revisions.Refused("it says base=" + parsed.base + " and to-head=" + parsed.toHead
						+ ", but " + where + " goes on revision " + restore.base() + " with the head "
						+ restore.toHead());
			if (parsed.keep() && restore.clearHasRevisions) {
				name = parsed.archiveName() != null ? parsed.archiveName() : Archives.freeName(db, ZonedDateTime.now());
				// The archive for what is removed cannot be the one restored
				if (name.equals(parsed.restore))
					throw new Revisions.Refused("archive=" + name + " names the archive that is to be restored");
				planned = Archives.Record.of(revisions, restore.clear, asked, "startup");
				existing = find(all, name);
				refuseForeign(existing, planned);
			} else if (!restore.clear.removed.isEmpty()) {
				warnings = revisions.orphaned(all, restore.clear.removed, null);
				partials = Archives.partialsOf(all, Archives.Record.of(revisions, restore.clear, asked, "startup"));
			}
		} catch (Revisions.Refused e) {
			throw refused(db, dbFolder, file, parsed, e.getMessage(), log);
		}
		Revisions.Plan clear = restore.clear;
		Archives.Record r = restore.archive.record;
		log.info("Rollback request \"" + asked + "\": restores " + where
				+ " (" + String.join(", ", r.roots.keySet()) + ") on revision " + restore.base()
				+ ", so that revision " + restore.toHead() + " becomes the head in place of " + clear.from
				+ "; first removes " + String.join(", ", Revisions.with(clear.removed, "main.state"))
				+ (clear.removed.isEmpty() ? ""
						: (name != null ? ", moving them to the archive recovery/" + name
								: parsed.keep() ? ", deleting them: none has a head.state"
								: ", deleting them for good (archive=no)")));
		for (String w : warnings)
			log.warn("Rollback request \"" + asked + "\": " + w);
		if (!partials.isEmpty())
			log.info("Rollback request \"" + asked + "\": deletes with them " + partialNames(partials)
					+ ", the copy of this same removal that did not finish");

		// As for a rollback: the file is rewritten with the restore resolved,
		// unless it already is
		boolean pinned = parsed.fromHead != null && parsed.base != null && parsed.toHead != null
				&& parsed.removes != null
				&& (name == null || name.equals(parsed.archiveName()));
		if (!pinned) {
			try {
				writeAtomically(file, pinnedRestore(asked, restore,
						name != null ? name : (parsed.keep() ? null : NO_ARCHIVE)));
			} catch (IOException e) {
				throw new IOException(file + " could not be rewritten before the restore it asks for,"
						+ " which was not carried out: " + e.getMessage() + ". Nothing was changed."
						+ " Make the file writable, or delete it, then start again.", e);
			}
			log.info("Rewrote " + file + " as restore=" + parsed.restore + " from-head=" + clear.from
					+ " base=" + restore.base() + " to-head=" + restore.toHead()
					+ (name != null ? " archive=" + name : ""));
		}

		// What is newer than the base is archived first, as in a rollback
		long bytes = name != null ? archive(db, writeOptions, file, restore.base(), name, existing, planned, log) : -1L;
		List<byte[][]> ranges;
		try {
			ranges = new ArrayList<>(Revisions.remove(db, writeOptions, restore.base(), clear.removed, partials));
		} catch (Revisions.Unsynced e) {
			throw new IOException(e.getMessage() + ". " + file + " was kept: the next start carries the restore out.", e);
		}
		log.info("Removed " + String.join(", ", Revisions.with(clear.removed, "main.state"))
				+ " in one write batch, and synced the log");

		long start = System.nanoTime();
		try {
			ranges.addAll(Archives.putBack(db, writeOptions, restore.archive));
		} catch (IOException e) {
			throw new IOException(e.getMessage() + " " + file + " was kept: the next start carries the restore out.", e);
		}
		log.info("Put back " + String.join(", ", r.roots.keySet()) + " from " + where + " and deleted it,"
				+ " in " + (System.nanoTime() - start) / 1_000_000 + " ms; revision " + restore.toHead()
				+ " is the head");
		List<String> removed = pinned ? parsed.removes : clear.removed;
		String kept = name != null ? name
				: !parsed.keep() ? NO_ARCHIVE
						: (pinned ? parsed.archiveName() : null);
		finish(dbFolder, file, asked, restore.toHead(), removed, kept,
				name != null ? bytes : archiveBytes(db, kept), parsed.restore, warnings,
				"startup", log);
		return ranges;
	}

	/**
	 * Makes the archive of what a rollback removes, or keeps one that an
	 * earlier start made complete; a partial one is made again.
	 *
	 * @return the bytes of data in the archive
	 */
	private static long archive(RocksDB db, WriteOptions writeOptions, Path file, int target, String name,
			Archives.Archive existing, Archives.Record planned, Log log) throws IOException {
		String where = "recovery/" + name;
		if (existing != null && existing.state == Archives.State.COMPLETE) {
			// The size is in its record
			log.info("Found the archive " + where + " complete, from a start that stopped after it: kept");
			return existing.record.bytes;
		}
		long start = System.nanoTime();
		Archives.Record r;
		try {
			r = Archives.archive(db, writeOptions, name, planned);
		} catch (IOException e) {
			throw new IOException(e.getMessage() + " " + file + " was kept, pinned to revision " + target
					+ ": the next start makes the archive again."
					+ " If the disk is full, change its line archive=" + name + " to archive=no:"
					+ " the next start then deletes the removed revisions for good,"
					+ " and the partial archive with them."
					+ " To cancel the rollback instead, delete the file;"
					+ " delete-archive " + name + " of the command-line tool then frees the partial archive.", e);
		}
		log.info("Archived " + String.join(", ", planned.roots.keySet()) + " in " + where + ": "
				+ r.keys + " keys, " + Archives.size(r.bytes) + " of data, in "
				+ (System.nanoTime() - start) / 1_000_000 + " ms"
				+ (existing != null ? ", in place of the partial archive that a start which stopped left" : ""));
		return r.bytes;
	}

	/** Refuses an archive name already taken by Acorn's own archive or by another rollback. */
	private static void refuseForeign(Archives.Archive existing, Archives.Record planned)
			throws Revisions.Refused {
		if (existing == null)
			return;
		if (existing.state != Archives.State.ACORN
				&& existing.record != null && existing.record.sameRollback(planned))
			return; // a partial or whole archive of this same rollback
		throw new Revisions.Refused("archive=" + existing.name + " names recovery/" + existing.name
				+ ", which is " + (existing.state == Archives.State.ACORN ? "an archive of Acorn's own"
						: "a " + existing.state + " archive of another rollback")
				+ ": remove the line archive=" + existing.name + ", or name another archive");
	}

	static String partialNames(List<String> partials) {
		List<String> names = new ArrayList<>();
		for (String p : partials)
			names.add("recovery/" + p);
		return (partials.size() == 1 ? "the partial archive " : "the partial archives ")
				+ String.join(", ", names);
	}

	static Archives.Archive find(List<Archives.Archive> archives, String name) {
		for (Archives.Archive a : archives)
			if (a.name.equals(name))
				return a;
		return null;
	}

	private static long archiveBytes(RocksDB db, String name) throws IOException {
		if (name == null || name.equals(NO_ARCHIVE))
			return -1;
		Archives.Archive a = Archives.get(db, name);
		return a != null && a.record != null ? a.record.bytes : -1;
	}

	/**
	 * Writes rollback.done.txt, then deletes the request and any
	 * rollback.failed.txt: while the request is still there, the next start
	 * finds it carried out and only records it.
	 */
	private static void finish(Path dbFolder, Path file, String asked, int head, List<String> removed, String archive,
			long archiveBytes, String restored, List<String> warnings, String by, Log log) throws IOException {
		String done = removed.isEmpty() && restored == null
				? "The rollback request " + file + " needed nothing done"
				: (restored != null
						? "The restore of recovery/" + restored + " was carried out"
						: "The rollback to revision " + head + " was carried out");
		try {
			writeDone(dbFolder, asked, head, removed, archive, archiveBytes, restored, warnings, by);
		} catch (IOException e) {
			throw new IOException(done + ", but " + dbFolder.resolve(DONE) + " could not be written: " + e
					+ ". The request was kept, and the next start only records it: fix that, then start again.", e);
		}
		try {
			Files.delete(file);
		} catch (IOException e) {
			throw new IOException(done + ", but " + file + " could not be deleted: " + e
					+ ". Delete it, then start again.", e);
		}
		try {
			Files.deleteIfExists(dbFolder.resolve(FAILED));
		} catch (IOException e) {
			// An outdated report left behind is only warned about
			log.warn("Could not delete the outdated " + dbFolder.resolve(FAILED) + ": " + e.getMessage());
		}
		log.info("Wrote " + dbFolder.resolve(DONE) + " and deleted " + file);
	}

	/** The request, resolved, as it is written in place of the request read. */
	private static String pinned(String asked, Revisions.Plan plan, String archive) {
		StringBuilder s = new StringBuilder();
		line(s, "# Rewritten by org.daldaren.acorn.rocks at " + format(System.currentTimeMillis())
				+ ", before carrying it out:");
		line(s, "# the request as resolved against the database, so that a start after a crash removes"
				+ " no more than this.");
		line(s, "revision=" + plan.target);
		line(s, "from-head=" + plan.from);
		line(s, "removes=" + String.join(",", plan.removed));
		line(s, "archive=" + archive);
		line(s, "request=" + asked);
		return s.toString();
	}

	private static String pinnedRestore(String asked, Revisions.Restore restore, String archive) {
		StringBuilder s = new StringBuilder();
		line(s, "# Rewritten by org.daldaren.acorn.rocks at " + format(System.currentTimeMillis())
				+ ", before carrying it out:");
		line(s, "# the request as resolved against the database, so that a start after a crash does"
				+ " no more than this.");
		line(s, "restore=" + restore.archive.name);
		line(s, "from-head=" + restore.clear.from);
		line(s, "base=" + restore.base());
		line(s, "to-head=" + restore.toHead());
		line(s, "removes=" + String.join(",", restore.clear.removed));
		if (archive != null)
			line(s, "archive=" + archive);
		line(s, "request=" + asked);
		return s.toString();
	}

	/** Refuses a number that is both a count and a revision, instead of guessing which. */
	private static void refuseAmbiguous(Parsed parsed, Revisions.Plan plan, Revisions revisions)
			throws IOException, Revisions.Refused {
		int n = parsed.request.value;
		if (!parsed.bare || plan.nothingToDo() || plan.target >= n || !revisions.restorable(n))
			return;
		throw new Revisions.Refused("\"" + parsed.line + "\" is ambiguous here: as drop=" + n
				+ " it goes back to revision " + plan.target + ", as revision=" + n
				+ " to revision " + n + ". Write the one you mean");
	}

	/**
	 * Refuses a request saved more than {@link #STALE_MARGIN_MS} before the
	 * head was committed: it was written while the application still ran, or
	 * is left from earlier.
	 */
	private static void refuseStale(Path file, Revisions revisions) throws IOException, Revisions.Refused {
		int head = revisions.head();
		Long committed = head >= 0 ? revisions.revision(head).time : null;
		if (committed == null)
			return;
		long saved = Files.getLastModifiedTime(file).toMillis();
		if (committed > saved + STALE_MARGIN_MS)
			throw new Revisions.Refused("it was saved at " + format(saved)
					+ ", before the head, revision " + head + ", was committed at " + format(committed)
					+ ": it was written while the application was still running, or is left from earlier."
					+ " Check it against " + LISTING + ", which lists the database as it is now, and save it again");
	}

	/**
	 * Records the refusal of the request in rollback.failed.txt, rewrites the
	 * listing, and returns the error to throw.
	 */
	private static IOException refused(RocksDB db, Path dbFolder, Path file, Parsed parsed, String reason,
			Log log) {
		// The report is best-effort: it is already the error that is thrown
		String targets = "";
		String archives = "";
		try {
			Revisions revisions = Revisions.scan(db);
			List<Integer> t = revisions.targets(21);
			List<String> names = new ArrayList<>();
			for (int i = 0; i < t.size() && i < 20; i++)
				names.add(t.get(i) + (i == 0 ? " (the head)" : ""));
			if (t.size() > 20)
				names.add("...");
			targets = String.join(",", names);
			archives = String.join(",", Archives.names(Archives.list(db), Archives.State.COMPLETE));
		} catch (IOException | RuntimeException e) {
			log.warn("Could not list the rollback targets: " + e.getMessage());
		}
		StringBuilder s = new StringBuilder();
		line(s, "# org.daldaren.acorn.rocks refused " + file + " at " + format(System.currentTimeMillis()) + ".");
		line(s, "# The database was not opened and nothing was changed. Fix " + file.getFileName()
				+ " or delete it, then start the application again.");
		line(s, "# " + LISTING + " lists the revisions a rollback can go back to, and the archives a restore can put back.");
		line(s, "reason=" + reason);
		line(s, "request=" + (parsed != null ? parsed.line : ""));
		line(s, "targets=" + targets);
		line(s, "archives=" + archives);
		try {
			writeAtomically(dbFolder.resolve(FAILED), s.toString());
		} catch (IOException e) {
			log.warn("Could not write " + dbFolder.resolve(FAILED) + ": " + e.getMessage());
		}
		try {
			writeListing(db, dbFolder, "when it refused " + file.getFileName());
		} catch (IOException | RuntimeException e) {
			log.warn("Could not write " + dbFolder.resolve(LISTING) + ": " + e.getMessage());
		}
		String message = file + ": " + reason
				+ ". The database was not opened and nothing was changed."
				+ " Fix the file or delete it, then start again (" + LISTING
				+ " lists the revisions it can go back to; " + FAILED + " has this reason).";
		log.warn(message);
		return new IOException(message);
	}

	/**
	 * Warns when a request lies under a name or in a folder where it is never
	 * read.
	 */
	private static void warnAboutStrayRequests(Path dbFolder, Log log) {
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dbFolder, "[Rr][Oo][Ll][Ll][Bb][Aa][Cc][Kk]*")) {
			for (Path p : ds) {
				String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
				if (name.equals(REQUEST) || name.equals(DONE) || name.equals(FAILED))
					continue;
				log.warn(p + " is not read: a rollback request must be named " + dbFolder.resolve(REQUEST));
			}
		} catch (IOException e) {
			// A missed warning changes nothing about the request
		}
		// A request in the parent folder or in the store folder is a likely mistake
		for (Path p : new Path[] { dbFolder.toAbsolutePath().getParent(), dbFolder.resolve("rocks") }) {
			if (p != null && Files.exists(p.resolve(REQUEST)))
				log.warn(p.resolve(REQUEST) + " is not read: a rollback request must be " + dbFolder.resolve(REQUEST));
		}
	}

	/** Files an interrupted write has left beside the report files of this package. */
	private static void removeTemporaryFiles(Path dbFolder) {
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dbFolder, ".{rollback,revisions}*.tmp")) {
			for (Path p : ds)
				Files.deleteIfExists(p);
		} catch (IOException e) {
			// Cruft from a crash, not something to refuse a start over
		}
	}

	/** Writes rollback.done.txt, overwriting the previous rollback. */
	static void writeDone(Path dbFolder, String asked, int head, List<String> removed, String archive,
			long archiveBytes, String restored, List<String> warnings, String by) throws IOException {
		StringBuilder s = new StringBuilder();
		String what = restored != null
				? "The last rollback of this database, by org.daldaren.acorn.rocks"
						+ ": it put back the archive recovery/" + restored + "."
				: "The last rollback of this database, by org.daldaren.acorn.rocks.";
		line(s, "# " + what);
		if (removed.isEmpty()) {
			line(s, "# It removed nothing" + (restored != null ? " but main.state" : "") + ".");
		} else if (archive == null) {
			line(s, "# The roots it removed were deleted: none of them held a committed revision.");
		} else if (archive.equals(NO_ARCHIVE)) {
			line(s, "# The roots it removed were deleted for good (archive=no).");
		} else {
			line(s, "# The roots it removed were moved to the archive recovery/" + archive
					+ (archiveBytes >= 0 ? " (" + Archives.size(archiveBytes) + " of data)" : "")
					+ ": restore " + archive + " puts them back.");
		}
		for (String w : warnings)
			line(s, "# Warning: " + w + ".");
		line(s, "request=" + asked);
		line(s, "head=" + head);
		line(s, "removed=" + String.join(",", removed));
		if (!removed.isEmpty() && archive != null) {
			line(s, "archive=" + archive);
			if (!archive.equals(NO_ARCHIVE) && archiveBytes >= 0)
				line(s, "archive-bytes=" + archiveBytes);
		}
		if (restored != null)
			line(s, "restored=" + restored);
		line(s, "time=" + format(System.currentTimeMillis()));
		line(s, "by=" + by);
		writeAtomically(dbFolder.resolve(DONE), s.toString());
	}

	/**
	 * Records in rollback.done.txt that delete-archive deleted the archive it
	 * names, if it names it.
	 */
	static void archiveDeleted(Path dbFolder, String name) throws IOException {
		Path done = dbFolder.resolve(DONE);
		if (!Files.exists(done))
			return;
		List<String> lines = new ArrayList<>(Files.readAllLines(done, StandardCharsets.UTF_8));
		if (!lines.contains("archive=" + name))
			return;
		String time = format(System.currentTimeMillis());
		lines.removeIf(l -> l.startsWith("archive-deleted="));
		// After the archive= line, or after archive-bytes= when there is one
		int after = lines.indexOf("archive=" + name);
		for (int i = 0; i < lines.size(); i++) {
			String l = lines.get(i);
			if (l.startsWith("archive-bytes="))
				after = i;
			if (l.startsWith("# The roots it removed were moved to the archive ")) {
				lines.set(i, "# The roots it removed were moved to the archive recovery/" + name
						+ ", which delete-archive deleted for good at " + time + ": they cannot be put back.");
			}
		}
		lines.add(after + 1, "archive-deleted=" + time);
		StringBuilder s = new StringBuilder();
		for (String l : lines)
			line(s, l);
		writeAtomically(done, s.toString());
	}

	/** Writes revisions.txt, the listing a rollback request is written from. */
	static void writeListing(RocksDB db, Path dbFolder, String when) throws IOException {
		writeAtomically(dbFolder.resolve(LISTING), listing(db, Revisions.scan(db), dbFolder, when));
	}

	/** The listing, from a scan already read. */
	static String listing(RocksDB db, Revisions revisions, Path dbFolder, String when) throws IOException {
		Path folder = dbFolder.toAbsolutePath();
		List<Revisions.Root> listed = revisions.listed();
		int head = revisions.head();
		int w = revisions.purgePoint();

		Integer example = null;
		for (Revisions.Root r : listed)
			if (r.number < head) {
				example = r.number;
				break;
			}

		List<Archives.Archive> archives = Archives.list(db);
		StringBuilder s = new StringBuilder();
		line(s, "# The revisions of the Acorn database in " + folder
				+ " (a RocksDB store, in its folder rocks).");
		line(s, "# Written by org.daldaren.acorn.rocks at " + format(System.currentTimeMillis()) + ", " + when + ".");
		line(s, "# It is rewritten whenever the database opens or closes: editing it changes nothing.");
		line(s, "#");
		line(s, "# To roll back: stop the application, create " + folder.resolve(REQUEST)
				+ " with one of these lines, and start it:");
		if (example != null)
			line(s, "#   revision=" + example + "    makes revision " + example
					+ " the head; every newer revision is removed");
		line(s, "#   revision=N    makes revision N, a line below, the head;"
				+ " every newer revision is removed");
		line(s, "#   drop=N        removes the N newest revisions:"
				+ " drop=1 the head, drop=2 the head and the line after it");
		line(s, "#                 (lines marked invalid are removed as well and not counted;"
				+ " a bare N up to " + MAX_BARE_COUNT + " means drop=N)");
		line(s, "#   restore=< archive>   puts an archive listed at the end back as the newest revisions");
		line(s, "# A second line from-head=" + (head >= 0 ? head : "H")
				+ " makes the request apply only while revision " + (head >= 0 ? head : "H") + " is the head.");
		line(s, "# The removed revisions are moved to an archive in the database (recovery/<name>), from which");
		line(s, "# restore puts them back; a second line archive=" + NO_ARCHIVE
				+ " deletes them for good instead. Deleting files in the");
		line(s, "# folder rocks is never a rollback: it corrupts the database.");
		line(s, "#");
		line(s, "# head=" + (head >= 0 ? head : "none"));
		if (w >= 0)
			line(s, "# purge point=" + w + ": older revisions are not listed, and a rollback cannot go back to them:"
					+ " a purge at " + w + " removed, or may have removed, data they need.");
		String last = lastRollback(dbFolder, db);
		if (last != null)
			line(s, "# last rollback: " + last);
		Path request = dbFolder.resolve(REQUEST);
		if (Files.exists(request)) {
			// Says already here when the waiting request will be refused as stale
			Long committed = head >= 0 ? revisions.revision(head).time : null;
			boolean stale = committed != null
					&& committed > Files.getLastModifiedTime(request).toMillis() + STALE_MARGIN_MS;
			line(s, "# " + REQUEST + " is waiting for the next start"
					+ (stale ? ", which will refuse it: it was saved before revision " + head
							+ " was committed. Save it again if it is still meant." : "."));
		}
		line(s, "# Columns: revision, commit time (- when not recorded), and head or invalid.");
		if (listed.isEmpty())
			line(s, "# There are no committed revisions.");
		for (Revisions.Root r : listed)
			line(s, r.number + "\t" + (r.time != null ? format(r.time) : "-") + "\t"
					+ (r.number == head ? "head" : r.number > head ? "invalid" : ""));
		if (!archives.isEmpty())
			archives(s, db, revisions, archives, folder);
		return s.toString();
	}

	/** The archives, in the listing: their state, and whether restore= can put them back. */
	private static void archives(StringBuilder s, RocksDB db, Revisions revisions, List<Archives.Archive> archives,
			Path folder) throws IOException {
		line(s, "#");
		line(s, "# Archives in the database (recovery/<name>), newest first: name, state, the revisions in it, the");
		line(s, "# revision they go on, size (the data in it, and ~ the space on disk, which delete-archive frees), and what");
		line(s, "# made it. They stay until deleted: nothing purges them. To put one");
		line(s, "# back as the newest revisions, stop the application and write restore=<name> in " + REQUEST + ", or run in cmd.exe");
		line(s, "#   " + toolCommand(folder) + " restore <name>");
		line(s, "# or in PowerShell, which runs a quoted command only after &:");
		line(s, "#   & " + toolCommand(folder) + " restore <name>");
		line(s, "# What is newer than the revision it goes on is archived first. delete-archive <name> deletes one for good.");
		line(s, "# Only a complete archive can be restored: a partial one is a copy that did not finish, and an acorn one");
		line(s, "# was made by Acorn's own rollback after a crash, which records nothing it goes on.");
		for (Archives.Archive a : archives) {
			Archives.Record r = a.record;
			String on = r != null ? "on " + r.base : "-";
			String size = Archives.sizes(db, a);
			String made;
			if (a.state == Archives.State.COMPLETE && r != null) {
				String problem = revisions.baseProblem(a, archives);
				made = r.request + " at " + r.time + " (" + r.by + ")"
						+ (problem != null ? "; cannot be restored now: " + problem : "");
			} else if (a.state == Archives.State.PARTIAL) {
				made = (r != null ? r.request + " at " + r.time + ", " : "")
						+ "a copy that did not finish: cannot be restored";
			} else if (a.state == Archives.State.COMPLETE) {
				// Complete but without a record: its problem is shown
				made = a.problem;
			} else {
				made = "Acorn's rollback after a crash: cannot be restored";
			}
			line(s, "# " + a.name + "\t" + a.state + "\t"
					+ Archives.shown(db, a.name, a.rootsNewestFirst(), ",") + "\t" + on + "\t" + size + "\t" + made);
		}
	}

	/**
	 * The command that runs the command-line tool on the folder, with the
	 * running jar file and java when they are known.
	 */
	static String toolCommand(Path folder) {
		String jar = "<plugins>/org.daldaren.acorn.rocks_<version>.jar";
		try {
			Path code = Paths.get(Rollback.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (Files.isRegularFile(code) && code.getFileName().toString().endsWith(".jar"))
				jar = code.toAbsolutePath().toString();
		} catch (URISyntaxException | RuntimeException e) {
			// The placeholder says it instead
		}
		String javaExe = "java";
		String home = System.getProperty("java.home"); // = the running JRE
		if (home != null)
			javaExe = Paths.get(home, "bin", "java").toString();
		return "\"" + javaExe + "\" -jar \"" + jar + "\" \"" + folder.toAbsolutePath() + "\"";
	}

	/**
	 * The rollback carried out last, for the listing to mention: when and what
	 * it removed, where the removed revisions went, whether that archive is
	 * gone, and who made it. Null when there is no record to read.
	 * <p>
	 * What is read here is what {@link #writeDone} wrote. The store is read to
	 * find whether a recorded archive still exists.
	 */
	private static String lastRollback(Path dbFolder, RocksDB db) {
		Path done = dbFolder.resolve(DONE);
		if (!Files.exists(done))
			return null;
		try {
			String time = null;
			String head = null;
			String removed = null;
			String archive = null;
			String restored = null;
			String by = null;
			String deleted = null;
			for (String l : Files.readAllLines(done, StandardCharsets.UTF_8)) {
				Matcher m = KEY_VALUE.matcher(l.strip());
				if (!m.matches())
					continue;
				switch (m.group(1)) {
				case "time":
					time = m.group(2);
					break;
				case "head":
					head = m.group(2);
					break;
				case "removed":
					removed = m.group(2);
					break;
				case "archive":
					archive = m.group(2);
					break;
				case "restored":
					restored = m.group(2);
					break;
				case "by":
					by = m.group(2);
					break;
				case "archive-deleted":
					deleted = m.group(2);
					break;
				}
			}
			boolean none = removed == null || removed.isEmpty();
			boolean gone = archive != null && !archive.equals(NO_ARCHIVE)
					&& (deleted != null || !Archives.exists(db, archive));
			return time
					+ (restored != null ? ", restored recovery/" + restored + ", head " + head
							: ", to revision " + head)
					+ ", removed " + (none ? "nothing" : removed)
					+ (none || archive == null ? ""
							: archive.equals(NO_ARCHIVE)
									? " (deleted for good)"
									: " (archived in recovery/" + archive + (gone ? ", since deleted" : "") + ")")
					+ (by != null ? " (" + by + ")" : "");
		} catch (IOException | RuntimeException e) {
			// A report that cannot be read is not worth refusing an open over
			return null;
		}
	}

	/**
	 * Writes a file beside the target, syncs it and moves it over the target.
	 * A crash or a full disk leaves the previous file in place.
	 */
	static void writeAtomically(Path file, String content) throws IOException {
		Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), "." + file.getFileName() + "-", ".tmp");
		try {
			try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING)) {
				ByteBuffer buffer = ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));
				while (buffer.hasRemaining())
					channel.write(buffer);
				channel.force(true);
			}
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			// The temporary file goes; the error thrown stays the first one
			try {
				Files.deleteIfExists(temp);
			} catch (IOException e1) {
				e.addSuppressed(e1);
			}
			throw e;
		}
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

	static String format(long millis) {
		return TIME.format(Instant.ofEpochMilli(millis));
	}

	private static void line(StringBuilder s, String line) {
		s.append(line).append(System.lineSeparator());
	}

	/** What a removed= line lists: nothing, or its comma separated ids. */
	static List<String> split(String names) {
		return names.isEmpty() ? List.of() : Arrays.asList(names.split(","));
	}
}
