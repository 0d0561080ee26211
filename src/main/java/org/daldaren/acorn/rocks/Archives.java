package org.daldaren.acorn.rocks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.rocksdb.Range;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.SizeApproximationFlag;
import org.rocksdb.Slice;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * The folders of recovery/: what a rollback takes out of the database, and how it
 * is put back.
 *
 * <p>Each folder recovery/&lt;name&gt;/ is one rollback and holds copies of the
 * removed roots. rollback.partial is written before the copy starts;
 * rollback.info replaces it once the copy has finished. Only a folder with
 * rollback.info can be restored.</p>
 */
final class Archives {

    static final String FOLDER = "recovery";
    /** The record of a finished archive. */
    static final String RECORD = "rollback.info";
    /** The record written before the copy: while it stands and there is no
     *  rollback.info, the copy has not finished and cannot be restored. */
    static final String PARTIAL = "rollback.partial";

    enum State {
        /** rollback.info is there: the folder can be restored or deleted. */
        COMPLETE,
        /** rollback.partial and no rollback.info: the copy has not finished, and
         *  it cannot be restored. */
        PARTIAL,
        /** Neither rollback.info nor rollback.partial. */
        ACORN;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    private Archives() {
    }

    // Generated archive names: the local time to the second, with an optional
    // "-k" suffix when the name is already taken.
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-M-d_HH-mm-ss");
    private static final Pattern DATED = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})_(\\d{2})-(\\d{2})-(\\d{2})(?:-(\\d{1,9}))?");

    /**
     * The rollback record in rollback.info or rollback.partial: human-readable
     * "key=value" lines, with one "root=name&lt;TAB&gt;local time&lt;TAB&gt;epoch ms"
     * line per archived root.
     */
    static final class Record {
        /** The revision the roots were cut back to. */
        final int base;
        /** The checksum of the base, null when not known. */
        final String baseSha1;
        /** The newest revision at the time of the rollback. */
        final int head;
        /** The checksum of the pre-rollback head, null when not known. */
        final String headSha1;
        /** The request of the rollback, as written in it. */
        final String request;
        /** Who performed the rollback. */
        final String by;
        /** The rollback time, formatted by {@link Rollback#format}. */
        final String time;
        /** The bytes copied into the archive. -1 while the archive is being made. */
        final long bytes;
        /** The keys copied into the archive. -1 while the archive is being made. */
        final long keys;
        /** The roots and their committed timestamps in ms since the epoch, null
         *  without one. */
        final Map<String, Long> roots;

        Record(int base, String baseSha1, int head, String headSha1,
               String request, String by, String time, long bytes, long keys,
               Map<String, Long> roots) {
            this.base = base;
            this.baseSha1 = baseSha1;
            this.head = head;
            this.headSha1 = headSha1;
            this.request = request;
            this.by = by;
            this.time = time;
            this.bytes = bytes;
            this.keys = keys;
            this.roots = roots;
        }

        /**
         * The record of a planned rollback: the roots it removes with their
         * committed times, the target as base and plan.from as head.
         */
        static Record of(Revisions revisions, Revisions.Plan plan,
                         String request, String by) throws IOException {
            Map<String, Long> roots = new LinkedHashMap<>();
            for (String root : plan.removed) {
                Revisions.Root r = revisions.root(root);
                // A removed root that the scan does not know is kept, with a null time. text()
                // writes it as "-" and putBack() then writes no time key for it.
                roots.put(root, r != null ? r.time : null);
            }
            return new Record(
                    plan.target, revisions.checksum(plan.target),
                    plan.from, revisions.checksum(plan.from),
                    request, by, Rollback.format(System.currentTimeMillis()),
                    -1L, -1L, roots);
        }

        /** The same record, with the sizes of what was copied. */
        Record copied(long bytes, long keys) {
            return new Record(base, baseSha1, head, headSha1, request, by, time, bytes, keys, roots);
        }

        /**
         * Whether other is a record of the same rollback: base, baseSha1, head,
         * headSha1 and the set of roots match. request, by, time, keys and bytes
         * are not compared.
         */
        boolean sameRollback(Record other) {
            return base == other.base
                    && Objects.equals(baseSha1, other.baseSha1)
                    && head == other.head
                    && Objects.equals(headSha1, other.headSha1)
                    && new HashSet<>(roots.keySet()).equals(new HashSet<>(other.roots.keySet()));
        }

        /** The revision numbers of the numbered roots. */
        List<Integer> revisions() {
            List<Integer> result = new ArrayList<>();
            for (String root : roots.keySet()) {
                int n = RocksLayout.revisionNumber(root);
                if (n >= 0) result.add(n);
            }
            return result;
        }

        /**
         * The content of rollback.info (complete) or rollback.partial (not
         * complete); only the complete form has bytes= and keys=.
         */
        String text(boolean complete) {
            StringBuilder s = new StringBuilder();
            if (complete) {
                s.append("# An archive of org.daldaren.acorn.rocks: the roots that a rollback moved out of the database.\n");
                s.append("# restore puts them back as the newest revisions; delete-archive deletes them.\n");
            } else {
                s.append("# The start of an archive of org.daldaren.acorn.rocks: while this is here, and no ")
                        .append(RECORD).append(",\n");
                s.append("# its copy has not finished, and it cannot be restored.\n");
            }
            s.append("base=").append(base).append('\n');
            s.append("base-sha1=").append(baseSha1 != null ? baseSha1 : "").append('\n');
            s.append("head=").append(head).append('\n');
            s.append("head-sha1=").append(headSha1 != null ? headSha1 : "").append('\n');
            s.append("request=").append(request).append('\n');
            s.append("by=").append(by).append('\n');
            s.append("time=").append(time).append('\n');
            if (complete) {
                s.append("bytes=").append(bytes).append('\n');
                s.append("keys=").append(keys).append('\n');
            }
            // The roots with their committed times, TAB-separated: the readable
            // time and the epoch milliseconds.
            for (Map.Entry<String, Long> e : roots.entrySet()) {
                Long t = e.getValue();
                s.append("root=").append(e.getKey()).append('\t')
                        .append(t != null ? Rollback.format(t) : "-").append('\t')
                        .append(t != null ? t.toString() : "-").append('\n');
            }
            return s.toString();
        }

        /** Throws, if the text cannot be read - {@link #get} turns this into
         *  "cannot be read" in {@link Archive#problem}. */
        static Record parse(String text) throws IOException {
            Map<String, String> values = new LinkedHashMap<>();
            Map<String, Long> roots = new LinkedHashMap<>();
            // Splitting on "\n" only means a line written with CRLF keeps its "\r" at the end of
            // the value.
            for (String line : text.split("\n")) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                int i = line.indexOf('=');
                if (i < 0) throw new IOException("the line \"" + line + "\" is not key=value");
                String key = line.substring(0, i);
                String value = line.substring(i + 1);
                if (key.equals("root")) {
                    // The name TAB the readable time TAB the epoch ms; only the
                    // name and the ms are read.
                    String[] f = value.split("\t", -1);
                    // The limit -1 keeps trailing empty fields, so "name\t-\t" gives three fields
                    // and then fails the epoch check. Without the limit it would give two fields
                    // and fail the field count instead.
                    if (f.length != 3 || f[0].isEmpty()) {
                        throw new IOException("the line \"" + line + "\" is not root=name TAB time TAB millis");
                    }
                    try {
                        // A "-" in the millis field is read back as null. This matches how text()
                        // writes a root that has no committed time.
                        roots.put(f[0], f[2].equals("-") ? null : Long.parseLong(f[2]));
                    } catch (NumberFormatException e) {
                        throw new IOException("the line \"" + line + "\" has no epoch milliseconds");
                    }
                } else {
                    values.put(key, value);
                }
            }
            try {
                // An empty sha1 value is read as null. This is the reverse of text(), which writes
                // null as an empty value.
                String sha1 = values.getOrDefault("head-sha1", "");
                String baseSha1 = values.getOrDefault("base-sha1", "");
                return new Record(
                        Integer.parseInt(values.get("base")), baseSha1.isEmpty() ? null : baseSha1,
                        Integer.parseInt(values.get("head")), sha1.isEmpty() ? null : sha1,
                        values.getOrDefault("request", ""), values.getOrDefault("by", ""),
                        values.getOrDefault("time", ""),
                        Long.parseLong(values.getOrDefault("bytes", "-1")),
                        Long.parseLong(values.getOrDefault("keys", "-1")),
                        roots);
            } catch (NumberFormatException e) {
                throw new IOException("it has no numbers base= and head=: " + e.getMessage());
            }
        }
    }

    /** An archive: a folder of recovery/. */
    static final class Archive {
        /** The name of the folder. */
        final String name;
        final State state;
        /** null, unless rollback.info or rollback.partial was read. */
        final Record record;
        /** Why the record could not be read, when it was there. */
        final String problem;
        /** The folders in the archive. */
        final List<String> roots;

        Archive(String name, State state, Record record, String problem, List<String> roots) {
            this.name = name;
            this.state = state;
            this.record = record;
            this.problem = problem;
            this.roots = roots;
        }

        /**
         * The roots, newest revision first. Sorted by number, since a lexical
         * order would put 1_head above 10_head.
         */
        List<String> rootsNewestFirst() {
            if (record != null) {
                // The record keeps the order of plan.removed, and this is taken to be newest
                // first. Roots that are in the folder but not in the record are left out.
                return new ArrayList<>(record.roots.keySet());
            }
            // Without a record, the folders: the highest revision first, a baseline
            // after the other roots of its revision.
            List<String> result = new ArrayList<>(roots);
            // The negated revision sorts the highest revision first. The false-before-true boolean
            // order puts "_baseline" after the other roots of the same revision, and the name
            // breaks any remaining tie.
            result.sort(Comparator
                    .comparingInt((String r) -> -RocksLayout.revision(r))
                    .thenComparing(r -> r.endsWith("_baseline"))
                    .thenComparing(r -> r));
            return result;
        }
    }

    /** The archive folder on the key/value level. */
    static byte[] path(String name) {
        return RocksLayout.path(FOLDER, name);
    }

    /**
     * A name that is one name: not empty, not "." or "..", no path separators,
     * no control characters. null otherwise.
     */
    static String name(String written) {
        String s = written.strip();
        // A name written as recovery/... is still one name; nesting is not.
        if (s.regionMatches(true, 0, FOLDER + "/", 0, FOLDER.length() + 1)
                || s.regionMatches(true, 0, FOLDER + "\\", 0, FOLDER.length() + 1)) {
            s = s.substring(FOLDER.length() + 1);
        }
        if (s.isEmpty() || s.equals(".") || s.equals("..")) return null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters below 32 are the control characters, and they are rejected together with
            // both separators. For example, "a\tb" gives null.
            if (c == '/' || c == '\\' || c < 32) return null;
        }
        return s;
    }

    /**
     * The name of a fresh archive for the moment: the local time, to the second.
     * If that name is taken, "-1", "-2", ... is appended.
     */
    static String freeName(RocksDB db, ZonedDateTime now) {
        String base = NAME.format(now);
        String name;
        int i = 0;
        // The loop tries base, then base-1, base-2 and so on. For example, if "2024-5-3_09-07-02"
        // is taken, the next try is "2024-5-3_09-07-02-1". The loop only ends once exists() is
        // false.
        do {
            name = i == 0 ? base : base + "-" + i;
            i++;
        } while (exists(db, name));
        return name;
    }

    static boolean exists(RocksDB db, String name) {
        byte[] path = path(name);
        // A folder counts as taken if it has file parts or subfolder keys, so a half-deleted
        // leftover is not reused.
        return RocksLayout.hasParts(db, path) || RocksLayout.hasDirectory(db, path);
    }

    /** Reads an archive, null when there is no such folder. An unreadable record
     *  is not thrown; it is shown in {@link Archive#problem}. */
    static Archive get(RocksDB db, String name) throws IOException {
        byte[] archive = path(name);
        // Without its directory marker, a folder is reported as missing even if some stray parts
        // remain under its path.
        if (!RocksLayout.hasDirectory(db, archive)) return null;
        // The roots of the archive: its subfolders.
        List<String> roots = new ArrayList<>(RocksLayout.names(
                db, RocksLayout.dirStart(archive), true));
        // rollback.info makes the archive complete; rollback.partial alone marks a
        // copy that has not finished.
        byte[] bytes = RocksLayout.readFile(db, RocksLayout.path(FOLDER, name, RECORD));
        State state;
        if (bytes != null) {
            state = State.COMPLETE;
        } else {
            bytes = RocksLayout.readFile(db, RocksLayout.path(FOLDER, name, PARTIAL));
            state = bytes != null ? State.PARTIAL : State.ACORN;
        }
        Record record = null;
        String problem = null;
        if (bytes != null) {
            try {
                record = Record.parse(new String(bytes, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // The problem names whichever record file was read, so it is clear which of the
                // two is damaged.
                problem = (state == State.COMPLETE ? RECORD : PARTIAL) + " cannot be read: " + e.getMessage();
            }
        }
        return new Archive(name, state, record, problem, roots);
    }

    /** Every archive, the newest first. */
    static List<Archive> list(RocksDB db) throws IOException {
        List<Archive> result = new ArrayList<>();
        for (String name : RocksLayout.names(db, RocksLayout.dirStart(RocksLayout.path(FOLDER)), true)) {
            Archive a = get(db, name);
            if (a != null) result.add(a);
        }
        result.sort(NEWEST_FIRST);
        return result;
    }

    /**
     * The bases of the complete archives that still match the database: with a
     * base checksum, the current checksum of that revision must equal it; without
     * one, the revision just has to exist.
     */
    static Set<Integer> pinnedBases(RocksDB db) throws IOException {
        // Only complete archives with a readable record and a base count.
        List<Archive> complete = new ArrayList<>();
        for (Archive a : list(db)) {
            // A negative base is skipped because it cannot name a revision.
            if (a.state != State.COMPLETE || a.record == null || a.record.base < 0) continue;
            complete.add(a);
        }
        if (complete.isEmpty()) return Set.of();
        // The revisions are scanned once, not once per archive.
        Revisions revisions = Revisions.scan(db);
        Set<Integer> pinned = new TreeSet<>();
        for (Archive a : complete) {
            int base = a.record.base;
            // With no base checksum the archive pins its base as long as the revision exists. With
            // one, a rewritten revision that has the same number but a different checksum is not
            // pinned.
            if (a.record.baseSha1 == null
                    ? revisions.revision(base) != null
                    : a.record.baseSha1.equals(revisions.checksum(base))) pinned.add(base);
        }
        return Collections.unmodifiableSet(pinned);
    }

    /** The newest archive first, by the time in the name. Names without a
     *  timestamp come after, alphabetically. */
    private static final Comparator<Archive> NEWEST_FIRST = (a, b) -> {
        Object[] x = dated(a.name);
        Object[] y = dated(b.name);
        if (x != null && y != null) {
            // y is compared with x, not x with y, so that later times come first.
            int c = ((LocalDateTime) y[0]).compareTo((LocalDateTime) x[0]);
            if (c != 0) return c;
            // The same second: the higher suffix first.
            return Integer.compare((Integer) y[1], (Integer) x[1]);
        }
        // Dated names go before undated ones, and undated names are sorted with String.compareTo.
        if (x != null) return -1;
        if (y != null) return 1;
        return a.name.compareTo(b.name);
    };

    /** Whether the name has the form that {@link #freeName} writes. */
    static boolean isGeneratedName(String name) {
        return dated(name) != null;
    }

    /** The time in the name and its suffix (0 without one), or null, unless the
     *  name has the form that {@link #freeName} writes. */
    private static Object[] dated(String name) {
        Matcher m = DATED.matcher(name);
        if (!m.matches()) return null;
        try {
            LocalDateTime t = LocalDateTime.of(
                    Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
            // A missing suffix counts as 0, so the first archive of a given second sorts after its
            // "-1", "-2" siblings.
            return new Object[] {t, m.group(7) != null ? Integer.parseInt(m.group(7)) : 0};
        } catch (RuntimeException e) { // impossible digits
            return null;
        }
    }

    /**
     * The rollback time of the archive: what the record says, otherwise the time
     * in the name. null: an archive with neither.
     */
    static String time(Archive a) {
        if (a.record != null && !a.record.time.isEmpty()) return a.record.time;
        Object[] d = dated(a.name);
        return d != null // it was written in the local time of freeName
                ? Rollback.format(((LocalDateTime) d[0]).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                : null;
    }

    /**
     * The database's estimate of the space the archive takes: data files and
     * memtables, over the parts of the folder and over its subfolders.
     */
    static long diskSize(RocksDB db, String name) {
        byte[] file = path(name);
        // Two ranges, summed.
        byte[][] bounds = {
                RocksLayout.part(file, 0),
                RocksLayout.fileEnd(file), // the parts of the folder itself
                RocksLayout.dirStart(file),
                RocksLayout.dirEnd(file),  // the subfolders
        };
        List<Slice> slices = new ArrayList<>();
        try {
            List<Range> ranges = new ArrayList<>();
            for (int i = 0; i < bounds.length; i += 2) {
                Slice from = new Slice(bounds[i]);
                Slice to = new Slice(bounds[i + 1]);
                slices.add(from);
                slices.add(to);
                ranges.add(new Range(from, to));
            }
            long total = 0;
            for (long s : db.getApproximateSizes(ranges,
                    SizeApproximationFlag.INCLUDE_FILES, SizeApproximationFlag.INCLUDE_MEMTABLES)) {
                total += s;
            }
            return total;
        } finally {
            // Each Slice holds native memory and is closed here even when the size query throws.
            for (Slice s : slices) s.close();
        }
    }

    /** The archived roots for display: numbered roots with a head.state joined by
     *  the separator, the others listed in parentheses. */
    static String shown(RocksDB db, String name, Collection<String> roots, String separator) {
        List<String> revisions = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        for (String root : roots) {
            // Not a numbered root: shown as it is.
            if (RocksLayout.revisionNumber(root) < 0) { rest.add(root); continue; }
            // A numbered root without head.state is shown as a working folder.
            if (RocksLayout.hasParts(db, RocksLayout.path(FOLDER, name, root, "head.state"))) {
                revisions.add(root);
            } else {
                rest.add("working folder " + root);
            }
        }
        return (revisions.isEmpty() ? "none" : String.join(separator, revisions))
                + (rest.isEmpty() ? "" : " (+ " + String.join(", ", rest) + ")");
    }

    /** The data size from the record, when it has one, and the disk estimate. */
    static String sizes(RocksDB db, Archive a) {
        String disk = "~" + size(diskSize(db, a.name)) + " on disk";
        // bytes is -1 until the copy has finished, so partial archives show only the disk
        // estimate.
        return a.record != null && a.record.bytes >= 0
                ? size(a.record.bytes) + " data, " + disk
                : disk;
    }

    /** The size in KB below one MB, in MB otherwise. */
    static String size(long bytes) {
        // Below 1048576 bytes the size is given in KB. For example, 1536 gives "1.5 KB" and
        // 1048576 gives "1.0 MB". Locale.ROOT keeps the decimal point a dot.
        return bytes < 1048576
                ? String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
                : String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Whether the archive holds exact copies of the roots: the same set of roots,
     * and for every root the same parts and the same subfolder keys and values.
     */
    static boolean holdsCopiesOf(RocksDB db, Archive a, Collection<String> roots) {
        // The sets must be equal, so an archive that has an extra root or lacks a root never
        // counts as a copy.
        if (!new HashSet<>(a.roots).equals(new HashSet<>(roots))) return false;
        for (String root : roots) {
            byte[] source = RocksLayout.path(root);
            byte[] copy = RocksLayout.path(FOLDER, a.name, root);
            try (RocksIterator s = db.newIterator();
                 RocksIterator d = db.newIterator()) {
                s.seek(RocksLayout.part(source, 0));
                d.seek(RocksLayout.part(copy, 0));
                while (true) {
                    // The two iterators move in step. One running out before the other means the
                    // part counts differ.
                    boolean sv = s.isValid() && RocksLayout.isPartOf(s.key(), source);
                    boolean dv = d.isValid() && RocksLayout.isPartOf(d.key(), copy);
                    if (sv != dv) return false;
                    if (!sv) break;
                    if (RocksLayout.offsetOf(s.key()) != RocksLayout.offsetOf(d.key())
                            || !Arrays.equals(s.value(), d.value())) return false;
                    s.next();
                    d.next();
                }
                // The subfolders under the roots, too.
                byte[] ss = RocksLayout.dirStart(source);
                byte[] ds = RocksLayout.dirStart(copy);
                s.seek(ss);
                d.seek(ds);
                while (true) {
                    boolean sv = s.isValid() && RocksLayout.startsWith(s.key(), ss, ss.length);
                    boolean dv = d.isValid() && RocksLayout.startsWith(d.key(), ds, ds.length);
                    if (sv != dv) return false;
                    if (!sv) break;
                    byte[] sk = s.key();
                    byte[] dk = d.key();
                    // Subfolder keys are compared after their differing prefixes, the source path
                    // and the archive path, are removed. For example, root/x and recovery/n/root/x
                    // match when their values are equal.
                    if (!Arrays.equals(sk, source.length, sk.length, dk, copy.length, dk.length)
                            || !Arrays.equals(s.value(), d.value())) return false;
                    s.next();
                    d.next();
                }
            }
        }
        return true;
    }

    // ---- the rollback: moving between the database and recovery/

    /**
     * Copies the planned roots into recovery/&lt;name&gt;/. Whatever was there under
     * the name is deleted first, and rollback.partial is written; after the copy,
     * rollback.partial is replaced by rollback.info in one batch. Returns the
     * record with the copied sizes.
     */
    static Record archive(RocksDB db, WriteOptions writeOptions,
                          String name, Record planned) throws IOException {
        byte[] archive = path(name);
        try {
            // The first batch clears any earlier folder of this name and writes rollback.partial
            // before any root is copied. A crash during the copy then leaves a PARTIAL folder,
            // never one that looks complete.
            try (WriteBatch b = new WriteBatch()) {
                // Cleared only when something is there.
                if (RocksLayout.hasParts(db, archive) || RocksLayout.hasDirectory(db, archive)) {
                    RocksLayout.deleteAll(b, archive);
                }
                // The directory markers for recovery/ and for the archive are written here. That
                // way get() and list() find the folder even before any root has been copied into
                // it.
                b.put(RocksLayout.dirStart(RocksLayout.path(FOLDER)), new byte[0]);
                b.put(RocksLayout.dirStart(archive), new byte[0]);
                b.put(RocksLayout.part(RocksLayout.path(FOLDER, name, PARTIAL), 0),
                        planned.text(false).getBytes(StandardCharsets.UTF_8));
                db.write(writeOptions, b);
            }
            long keys = 0;
            long bytes = 0;
            for (String root : planned.roots.keySet()) {
                RocksLayout.Copied copied = RocksLayout.copy(db, writeOptions,
                        RocksLayout.path(root), RocksLayout.path(FOLDER, name, root), null);
                keys += copied.keys;
                bytes += copied.bytes;
            }
            Record done = planned.copied(bytes, keys);
            try (WriteBatch b = new WriteBatch()) {
                // Deleting rollback.partial and writing rollback.info in one batch means a reader
                // never sees both records or neither. The folder goes straight from PARTIAL to
                // COMPLETE.
                b.deleteRange(RocksLayout.part(RocksLayout.path(FOLDER, name, PARTIAL), 0),
                        RocksLayout.fileEnd(RocksLayout.path(FOLDER, name, PARTIAL)));
                b.put(RocksLayout.part(RocksLayout.path(FOLDER, name, RECORD), 0),
                        done.text(true).getBytes(StandardCharsets.UTF_8));
                db.write(writeOptions, b);
            }
            // The WAL is synced so that the finished record is durable before the caller goes on
            // to remove the roots from the database.
            db.syncWal();
            return done;
        } catch (RocksDBException e) {
            throw new IOException("Could not archive " + String.join(", ", planned.roots.keySet())
                    + " in " + FOLDER + "/" + name + ": " + e.getMessage()
                    + ". Nothing was removed; the archive is partial.", e);
        }
    }

    /**
     * Copies the roots of the archive back, without their head.state. Then, in
     * one batch, writes their head.state files, restores the committed times of
     * the numbered roots and deletes the archive folder. Returns the range of the
     * deleted folder.
     */
    static List<byte[][]> putBack(RocksDB db, WriteOptions writeOptions,
                                  Archive a) throws IOException {
        Record r = a.record;
        try {
            for (String root : r.roots.keySet()) {
                byte[] source = RocksLayout.path(FOLDER, a.name, root);
                byte[] head = RocksLayout.path(FOLDER, a.name, root, "head.state");
                // head.state is held back during the copy, so a root that was copied back but not
                // finished has no head.state. shown() displays such a root as a working folder.
                RocksLayout.copy(db, writeOptions, source, RocksLayout.path(root),
                        new byte[][] {RocksLayout.part(head, 0), RocksLayout.fileEnd(head)});
            }
            byte[] archive = path(a.name);
            try (WriteBatch b = new WriteBatch();
                 RocksIterator it = db.newIterator()) {
                // The head.state parts are copied part by part at the same offsets. This happens
                // in the same batch that deletes the archive, so the roots become whole at the
                // same moment the archive disappears.
                for (Map.Entry<String, Long> rootEntry : r.roots.entrySet()) {
                    String root = rootEntry.getKey();
                    byte[] head = RocksLayout.path(FOLDER, a.name, root, "head.state");
                    byte[] to = RocksLayout.path(root, "head.state");
                    it.seek(RocksLayout.part(head, 0));
                    while (it.isValid() && RocksLayout.isPartOf(it.key(), head)) {
                        b.put(RocksLayout.part(to, RocksLayout.offsetOf(it.key())), it.value());
                        it.next();
                    }
                    // The committed time back to the history, for numbered roots
                    // that have one.
                    int n = RocksLayout.revisionNumber(root);
                    // A root whose recorded time is null, or one that is not numbered, gets no
                    // time key. Any time key already there is left as it is.
                    if (n >= 0 && rootEntry.getValue() != null) {
                        b.put(RocksLayout.timeKey(n), RocksLayout.timeValue(rootEntry.getValue()));
                    }
                }
                // deleteAll runs in the same batch as the head.state writes. If the batch fails,
                // both the archive and the copied roots stay, and a restore can be tried again.
                RocksLayout.deleteAll(b, archive);
                db.write(writeOptions, b);
            }
            db.syncWal();
            // This is the key range of the deleted folder, as a one-element list so the caller can
            // treat it like several ranges.
            return List.<byte[][]>of(range(a.name));
        } catch (RocksDBException e) {
            throw new IOException("Could not put back the roots of " + FOLDER + "/" + a.name
                    + ": " + e.getMessage() + ". The archive was kept; what was put back has no head.state yet.", e);
        }
    }

    /**
     * Deletes the archive. Returns the range of the deleted folder.
     */
    static byte[][] delete(RocksDB db, WriteOptions writeOptions, String name) throws RocksDBException {
        try (WriteBatch b = new WriteBatch()) {
            RocksLayout.deleteAll(b, path(name));
            db.write(writeOptions, b);
        }
        db.syncWal();
        return range(name);
    }

    /** The key range of an archive folder. */
    static byte[][] range(String name) {
        byte[] archive = path(name);
        return new byte[][] {
                RocksLayout.part(archive, 0), RocksLayout.dirEnd(archive) };
    }

    /** The partial archives whose record is of the same rollback as planned. */
    static List<String> partialsOf(List<Archive> archives, Record planned) {
        List<String> result = new ArrayList<>();
        for (Archive a : archives) {
            // Only partial archives whose record could be read can match. An unreadable partial is
            // never offered here.
            if (a.state == State.PARTIAL && a.record != null && a.record.sameRollback(planned)) {
                result.add(a.name);
            }
        }
        return result;
    }

    /** The names of the archives in a state - and for null, of all of them. */
    static List<String> names(List<Archive> archives, State state) {
        List<String> result = new ArrayList<>();
        for (Archive a : archives) {
            // A null state means no filter, and every archive name is returned.
            if (state == null || a.state == state) result.add(a.name);
        }
        return Collections.unmodifiableList(result);
    }
}
