package org.daldaren.acorn.rocks;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * The roots of the database and the revisions among them, with the checks
 * and plans for rolling back to a revision and restoring an archive.
 */
final class Revisions {

    private final RocksDB db;
    /** All roots, from the highest number down. */
    final List<Root> roots;

    /** A request that the state of the database does not allow, with the reason. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        Refused(String message) {
            super(message);
        }
    }

    /**
     * A root, with what is known of it. Whether a root is a revision or a
     * baseline, and its number when it is one, are read from its name.
     */
    static final class Root {
        final String name;
        /** The revision or baseline number read from the name, or -1 when the name is neither. */
        final int number;
        /** Whether this is a baseline. */
        final boolean baseline;
        /** Whether the root has a {@code head.state}, as far as the scan found. */
        final boolean headState;
        /** When the head was written, from the {@code times} record, or null if there is none. */
        final Long time;

        Root(String name, int number, boolean baseline, boolean headState, Long time) {
            this.name = name;
            this.number = number;
            this.baseline = baseline;
            this.headState = headState;
            this.time = time;
        }

        /** A numbered root that is not a baseline. */
        boolean isRevision() {
            return number >= 0 && !baseline;
        }
    }

    /** A request to roll back, and the head it was made at. */
    static final class Request {
        /** If given a number of revisions to drop (true), or a revision to roll back to (false). */
        final boolean count;
        final int value;
        /** The head the request was made at, or null; a request made at another head is refused. */
        final Integer fromHead;

        Request(boolean count, int value, Integer fromHead) {
            this.count = count;
            this.value = value;
            this.fromHead = fromHead;
        }

        @Override
        public String toString() {
            return (count ? "drop " : "revision ") + value + (fromHead != null ? " from head " + fromHead : "");
        }
    }

    /**
     * What a rollback would do.
     * <p>
     * One revision number serves as the target. The rollback deletes every
     * root above it and {@code main.state}.
     */
    static final class Plan {
        final int from;
        final int target;
        /** The roots the rollback deletes, from the newest to the oldest. */
        final List<String> removed;

        Plan(int from, int target, List<String> removed) {
            this.from = from;
            this.target = target;
            this.removed = removed;
        }

        /** Whether the rollback has nothing to do: the head is the target. */
        boolean nothingToDo() {
            return from == target;
        }
    }

    /**
     * What a restore of an archive would do: the rollback to the revision
     * the archive goes on, and whether it removes revisions with a
     * {@code head.state}.
     */
    static final class Restore {
        /** The archive in {@code recovery/} to be restored. */
        final Archives.Archive archive;
        /** The rollback: to the revision that the archive goes on, and what is removed to get there. */
        final Plan clear;
        /** If what is removed includes a revision that has a {@code head.state}. */
        final boolean clearHasRevisions;

        Restore(Archives.Archive archive, Plan clear, boolean clearHasRevisions) {
            this.archive = archive;
            this.clear = clear;
            this.clearHasRevisions = clearHasRevisions;
        }

        /** The base revision - the revision that the archive goes on. */
        int base() {
            return archive.record.base;
        }

        /** The head revision of the archive. */
        int toHead() {
            return archive.record.head;
        }
    }

    /** The roots that are revisions, by number from the highest down. */
    private final TreeMap<Integer, Root> revisions = new TreeMap<>(Collections.reverseOrder());
    /** The roots, by name. */
    private final Map<String, Root> byName = new HashMap<>();
    /**
     * Whether the revision's {@code head.state} exists, is long enough and has
     * the SHA-1 of the rest of it - found once per revision.
     */
    private final Map<Integer, Boolean> committed = new HashMap<>();
    /** The SHA-1 of the {@code head.state}s of committed revisions - what an archive is compared to. */
    private final Map<Integer, String> checksums = new HashMap<>();
    /** The revisions whose {@code head.state} could not be found when read. */
    private final Set<Integer> noHeadState = new HashSet<>();

    private Integer purgePoint;
    private Integer head;

    private Revisions(RocksDB db, List<Root> roots) {
        this.db = db;
        this.roots = roots;
        for (Root r : roots) {
            byName.put(r.name, r);
            if (r.isRevision()) revisions.put(r.number, r);
        }
    }

    /** Reads the roots of the database, sorted from the highest number down. */
    static Revisions scan(RocksDB db) throws IOException {
        List<Root> roots = new ArrayList<>();
        Map<Integer, Long> times = RocksLayout.times(db);
        try (RocksIterator it = db.newIterator()) {
            for (String name : RocksLayout.names(db, new byte[0], false)) {
                int n = RocksLayout.revisionNumber(name);
                if (n >= 0) {
                    Long time = times.get(n);
                    // A revision with a time record has a head.state; otherwise its parts are looked for.
                    boolean hs = time != null || RocksLayout.hasParts(it, RocksLayout.path(name, "head.state"));
                    roots.add(new Root(name, n, false, hs, time));
                } else if ((n = RocksLayout.baselineNumber(name)) >= 0) {
                    roots.add(new Root(name, n, true, false, null));
                } else {
                    roots.add(new Root(name, -1, false, false, null));
                }
            }
        }
        // Highest number first; at equal numbers a revision sorts before a baseline, then by name.
        // Roots with no number (-1) come last.
        roots.sort(Comparator
                .comparingInt((Root r) -> -r.number)
                .thenComparing(r -> r.baseline)
                .thenComparing(r -> r.name));
        return new Revisions(db, roots);
    }

    /** If the store has a {@code main.state}. */
    boolean hasMainState() {
        return RocksLayout.hasParts(db, RocksLayout.path("main.state"));
    }

    /** The root that the {@code main.state} points to, or -1 if it is not there or not formatted. */
    int mainStateHeadDir() throws IOException {
        return headDirOf(RocksLayout.readFile(db, RocksLayout.path("main.state")));
    }

    /**
     * The root that the given {@code main.state} points to, or -1 if it is not
     * formatted.
     */
    static int headDirOf(byte[] b) {
        // A main.state must be exactly the type bytes plus a four-byte number; any other length or
        // prefix reads as -1.
        if (b == null || b.length != MAIN_STATE_TYPE.length + 4
                || !Arrays.equals(Arrays.copyOf(b, MAIN_STATE_TYPE.length), MAIN_STATE_TYPE)) {
            return -1;
        }
        int n = MAIN_STATE_TYPE.length;
        // The root number is big-endian, so the bytes 0, 0, 1, 2 give 258.
        return ((b[n] & 0xFF) << 24) | ((b[n + 1] & 0xFF) << 16) | ((b[n + 2] & 0xFF) << 8) | (b[n + 3] & 0xFF);
    }

    /**
     * The bytes a {@code main.state} starts with, before the four-byte
     * number of the root it points to.
     */
    private static final byte[] MAIN_STATE_TYPE = new byte[] { 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 7, 'h', 'e', 'a', 'd', 'D', 'i', 'r', 2, 0, 0, 0, 0 };

    /** The root with the given number, or null when there is none. */
    Root revision(int n) {
        return revisions.get(n);
    }

    /** The root with the given name, or null when there is none. */
    Root root(String name) {
        return byName.get(name);
    }

    /** The revisions, by revision number from the highest down. */
    Iterable<Root> revisions() {
        return revisions.values();
    }

    /** Whether the revision's {@code head.state} is committed and intact. Found once per revision. */
    boolean committed(int n) throws IOException {
        Boolean c = committed.get(n);
        if (c == null) {
            Root r = revisions.get(n);
            c = false;
            if (r != null && r.headState) {
                try {
                    byte[] hs = RocksLayout.readFile(db, RocksLayout.path(r.name, "head.state"));
                    // A root the scan took to have a head.state, whose file is now gone, is
                    // remembered so hasHeadState answers false for it.
                    if (hs == null) noHeadState.add(n);
                    c = validHeadState(hs);
                    // Only the stored SHA-1 prefix is kept, as 40 lowercase hex digits; archives
                    // are compared against it.
                    if (c) checksums.put(n, hex(hs, SHA1_LENGTH));
                } catch (EOFException e) {
                    // A head.state that cannot be read whole leaves the revision uncommitted.
                }
            }
            // The result, false included, is cached so each revision's head.state is read and
            // hashed at most once.
            committed.put(n, c);
        }
        return c;
    }

    /** Whether the root has its {@code head.state}. */
    boolean hasHeadState(Root r) {
        return r.headState && !noHeadState.contains(r.number);
    }

    /** The SHA-1 of a committed revision's {@code head.state}, or null if the revision is not committed. */
    String checksum(int n) throws IOException {
        return committed(n) ? checksums.get(n) : null;
    }

    /** The first {@code length} bytes as lowercase hex. */
    static String hex(byte[] bytes, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each byte gives two hex digits, high nibble first; 0xA5 gives "a5". The caller must
            // pass a length no greater than the array.
            s.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return s.toString();
    }

    /**
     * Whether the value is committed: at least a SHA-1 long, and the SHA-1 of
     * the rest of it at its start.
     */
    static boolean validHeadState(byte[] bytes) {
        if (bytes == null || bytes.length < SHA1_LENGTH) return false;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The digest covers everything after the first 20 bytes, which hold the expected
            // SHA-1; a value of exactly 20 bytes hashes the empty input.
            sha1.update(bytes, SHA1_LENGTH, bytes.length - SHA1_LENGTH);
            return Arrays.equals(sha1.digest(), Arrays.copyOf(bytes, SHA1_LENGTH));
        } catch (NoSuchAlgorithmException e) {
            throw new Error("SHA-1 digest not found, should not happen", e);
        }
    }

    static final int SHA1_LENGTH = 20;

    /** The number of the newest baseline whose number is a committed revision, or -1 when there is none. */
    int purgePoint() throws IOException {
        if (purgePoint == null) {
            purgePoint = -1;
            for (Root r : roots) {
                // Roots run from the highest number down, so the first match is the newest
                // baseline; a baseline counts only when the revision of the same number is
                // committed.
                if (r.baseline && committed(r.number)) {
                    purgePoint = r.number;
                    break;
                }
            }
        }
        return purgePoint;
    }

    /** The database's head: the newest committed revision with a {@code head.state} - -1 when there is none. */
    int head() throws IOException {
        if (head == null) {
            head = -1;
            for (Root r : revisions.values()) {
                // Revisions run from the highest down, so the first committed one with a
                // head.state is the head.
                if (r.headState && committed(r.number)) {
                    head = r.number;
                    break;
                }
            }
        }
        return head;
    }

    /** Whether the revision is committed and not older than the purge point - what a rollback can go to. */
    boolean restorable(int n) throws IOException {
        return n >= purgePoint() && committed(n);
    }

    /** The revisions that have a {@code head.state} and are not older than the purge point. */
    List<Root> listed() throws IOException {
        int w = purgePoint();
        // head() is run so that committed() has checked the newer revisions and filled noHeadState
        // before hasHeadState is asked.
        head();
        final List<Root> result = new ArrayList<>();
        for (Root r : revisions.values()) {
            if (hasHeadState(r) && r.number >= w) result.add(r);
        }
        return result;
    }

    /**
     * The numbers of up to {@code max} of the newest committed revisions that
     * are not older than the purge point.
     */
    List<Integer> targets(int max) throws IOException {
        int w = purgePoint();
        List<Integer> result = new ArrayList<>();
        for (Root r : revisions.values()) {
            // Revisions come newest first, so once one is below the purge point all the rest are
            // too, and the loop stops.
            if (result.size() >= max || r.number < w) break;
            if (r.headState && committed(r.number)) result.add(r.number);
        }
        return result;
    }

    /**
     * What the request asks for, checked against the store. A request made at
     * a head is refused if the head has changed since.
     */
    Plan resolve(Request request) throws IOException, Refused {
        int w = purgePoint();
        int h = head();
        if (request.fromHead != null) {
            // A request for the revision that is already the head succeeds even when fromHead
            // differs, since nothing would change.
            if (!request.count && request.value == h) {
                // Already there: to restore to where the head is does nothing.
                return new Plan(h, h, List.of());
            }
            // Integer compared with int unboxes, so this compares the numbers, not the objects.
            if (request.fromHead != h) {
                throw new Refused("the request was made when the head was revision " + request.fromHead + ", but the head is now " + (h >= 0 ? "revision " + h : "none") + ": the database has changed since");
            }
        }
        int target;
        if (request.count) {
            int n = request.value;
            if (n < 0) throw new Refused("a negative number of revisions (" + n + ") cannot be dropped");
            if (n == 0) return new Plan(h, h, List.of()); // dropping nothing is going nowhere
            if (h < 0) throw new Refused("the database has no committed revision to drop");
            // The committed revisions from the head down, the head included: the target is the n-th below the head.
            List<Integer> t = targets(n + 1);
            if (t.size() <= n) {
                throw new Refused("dropping " + n + " would leave no revision: there " + (t.size() == 1 ? "is only 1 committed revision" : ("are only " + t.size() + " committed revisions")) + (w >= 0 ? " from the purge point " + w + " on" : ""));
            }
            target = t.get(n);
        } else {
            target = request.value;
            if (target < 0) throw new Refused("there is no revision " + target);
            Root r = revisions.get(target);
            if (r == null) throw new Refused("revision " + target + " does not exist");
            if (!committed(target)) {
                throw new Refused("revision " + target + " is not committed: " + (hasHeadState(r) ? "its head.state fails its SHA-1 check" : "it has no head.state"));
            }
            if (target < w) {
                throw new Refused("revision " + target + " is older than the purge point " + w + ": the purge at " + w + " removed data that the revisions before it need");
            }
            if (target == h) return new Plan(h, h, List.of()); // already there: to restore to where the head is does nothing
        }
        List<String> removed = new ArrayList<>();
        for (Root r : roots) {
            // Every root numbered above the target goes, baselines and uncommitted revisions
            // included; unnumbered roots are -1 and never go.
            if (r.number > target) removed.add(r.name);
        }
        return new Plan(h, target, removed);
    }

    /**
     * Checks that the archive can be restored, and plans the rollback to the
     * revision it goes on.
     */
    Restore resolveRestore(Archives.Archive a, List<Archives.Archive> all) throws IOException, Refused {
        final String where = "recovery/" + a.name;
        if (a.state == Archives.State.PARTIAL) {
            throw new Refused(where + " is partial: the copy into it did not finish (the rollback that made it stopped), so it can lack data and cannot be restored. delete-archive " + a.name + " deletes it");
        }
        if (a.state == Archives.State.ACORN) {
            throw new Refused(where + " was made by Acorn's own rollback after a crash, which records no revision that it goes on, so it cannot be restored safely. delete-archive " + a.name + " deletes it");
        }
        Archives.Record r = a.record;
        if (r == null) throw new Refused(where + ": " + a.problem);
        String headName = Integer.toString(r.head);
        for (String root : r.roots.keySet()) {
            if (!a.roots.contains(root)) {
                throw new Refused(where + " lacks " + root + ", which its rollback.info lists");
            }
            int n = RocksLayout.revision(root);
            // MIN_VALUE marks a name that is not a revision number.
            if (n == Integer.MIN_VALUE || n <= r.base) {
                // Every archived root must be a revision above the base.
                throw new Refused(where + " holds " + root + ", which is not a revision above " + r.base + ", the revision it goes on");
            }
        }
        boolean headValid;
        try {
            // The archived head must be listed in rollback.info and its copy in recovery must pass
            // the SHA-1 check.
            headValid = r.roots.containsKey(headName) && validHeadState(RocksLayout.readFile(db, RocksLayout.path("recovery", a.name, headName, "head.state")));
        } catch (EOFException e) {
            headValid = false;
        }
        if (!headValid) {
            throw new Refused("the head.state of revision " + r.head + ", the head of " + where + ", is missing or fails its SHA-1 check");
        }
        int h = head();
        String problem = baseProblem(a, all);
        if (problem != null) throw new Refused(problem);
        // Everything above the base goes.
        List<String> removed = new ArrayList<>();
        boolean hasRevisions = false;
        for (Root x : roots) {
            // Unlike resolve, the cut is at the base, so the plan runs from the current head down
            // to the base.
            if (x.number > r.base) {
                removed.add(x.name);
                // Only removed revisions with a head.state count, so the caller can tell whether
                // real revisions would be lost.
                hasRevisions |= x.isRevision() && hasHeadState(x);
            }
        }
        return new Restore(a, new Plan(h, r.base, removed), hasRevisions);
    }

    /**
     * Why the revision that the archive goes on cannot serve as its base, or
     * null when it can: it must be committed, not older than the purge point,
     * and its {@code head.state} must have the SHA-1 that the archive's
     * rollback.info records.
     */
    String baseProblem(Archives.Archive a, List<Archives.Archive> all) throws IOException {
        Archives.Record r = a.record;
        final String where = "recovery/" + a.name;
        if (r.baseSha1 == null) {
            return "its rollback.info does not say which revision " + r.base + " it goes on (it has no base-sha1=), so it cannot be restored safely";
        }
        int w = purgePoint();
        boolean committed = revisions.containsKey(r.base) && committed(r.base);
        String base = "revision " + r.base + ", which " + where + " goes on,";
        // The base must be the same head.state, matched by SHA-1, not just a revision of the same
        // number.
        if (committed && r.baseSha1.equals(checksums.get(r.base))) {
            return r.base < w
                    ? base + " is older than the purge point " + w + ": the purge at " + w + " removed data that the archived revisions need"
                    : null;
        }
        // The base is not in the database as it was when the archive was made.
        String now = committed
                ? "revision " + r.base + " in the database is not the one " + where + " goes on, but a later one of that number (its head.state differs)"
                : base + " is " + (revisions.containsKey(r.base) ? "not committed" : "not in the database");
        if (r.base < w) {
            return now + ": a purge since the rollback deleted it, and the archived revisions need it (the purge point is " + w + ")";
        }
        String in = holder(a, all, null);
        if (in != null) {
            return now + ": " + (committed ? "the one it goes on" : "it") + " is in recovery/" + in + ", which must be restored first";
        }
        return now + ": " + (committed ? "the one it goes on" : "it") + " was deleted for good after the archive was made (by a rollback with archive=no or --no-archive, or by delete-archive of the archive that held it), and the archived revisions need it";
    }

    /**
     * Messages for the complete archives whose base has a copy now, but none
     * left once the given roots are removed and the archive {@code deleted}
     * is deleted.
     */
    List<String> orphaned(List<Archives.Archive> all, Collection<String> removed, String deleted) throws IOException {
        List<String> result = new ArrayList<>();
        for (Archives.Archive a : all) {
            if (a.name.equals(deleted) || a.state != Archives.State.COMPLETE || a.record == null || a.record.baseSha1 == null) continue;
            int n = a.record.base;
            boolean live = revisions.containsKey(n) && committed(n) && a.record.baseSha1.equals(checksums.get(n));
            // An archive whose base has no copy even now is not reported.
            boolean had = live || holder(a, all, null) != null;
            // The base survives if its live copy is not among the removed roots or another
            // archive, other than the deleted one, still holds it.
            boolean left = (live && !removed.contains(Integer.toString(n))) || holder(a, all, deleted) != null;
            if (had && !left) {
                result.add("recovery/" + a.name + " goes on revision " + n + ", whose only copy this deletes for good: " + a.name + " can then never be restored");
            }
        }
        return result;
    }

    /**
     * The name of another complete archive, other than {@code exclude}, that
     * holds the revision {@code a} goes on with the SHA-1 that {@code a}
     * records, or null when there is none.
     */
    String holder(Archives.Archive a, List<Archives.Archive> all, String exclude) throws IOException {
        String base = Integer.toString(a.record.base);
        for (Archives.Archive o : all) {
            if (o.name.equals(a.name) || o.name.equals(exclude) || o.state != Archives.State.COMPLETE || o.record == null || !o.record.roots.containsKey(base)) continue;
            try {
                byte[] hs = RocksLayout.readFile(db, RocksLayout.path("recovery", o.name, base, "head.state"));
                if (validHeadState(hs) && hex(hs, SHA1_LENGTH).equals(a.record.baseSha1)) return o.name;
            } catch (EOFException e) {
                // Not a holder then.
            }
        }
        return null;
    }

    /**
     * The revisions were removed, but the log could not be synced after the
     * write.
     */
    static final class Unsynced extends IOException {
        private static final long serialVersionUID = 1L;

        Unsynced(int target, List<String> removed, RocksDBException e) {
            super("The revisions above " + target + " were removed (" + String.join(", ", with(removed, "main.state")) + "), but the log could not be synced after that: " + e.getMessage(), e);
        }
    }

    static List<String> with(List<String> names, String name) {
        List<String> result = new ArrayList<>(names);
        result.add(name);
        return result;
    }

    /**
     * Applies the given plan, as {@link #remove}. A plan with nothing to do
     * owes nothing. The return value is what is owed a compaction.
     */
    static List<byte[][]> apply(RocksDB db, WriteOptions writeOptions, Plan plan) throws IOException {
        return apply(db, writeOptions, plan, List.of());
    }

    static List<byte[][]> apply(RocksDB db, WriteOptions writeOptions, Plan plan, List<String> partials) throws IOException {
        if (plan.nothingToDo()) return List.of();
        return remove(db, writeOptions, plan.target, plan.removed, partials);
    }

    static List<byte[][]> remove(RocksDB db, WriteOptions writeOptions, int target, List<String> removed) throws IOException {
        return remove(db, writeOptions, target, removed, List.of());
    }

    /**
     * Deletes, in one batch, the given roots, the given partial archives,
     * {@code main.state} and the time records above the target, then syncs
     * the log. Returns the key ranges that are owed a compaction.
     */
    static List<byte[][]> remove(RocksDB db, WriteOptions writeOptions, int target, List<String> removed, List<String> partials) throws IOException {
        try (WriteBatch b = new WriteBatch()) {
            for (String name : removed) {
                byte[] p = name.getBytes(StandardCharsets.UTF_8);
                // Files and directories of a root lie in two key ranges, so both are cleared.
                b.deleteRange(RocksLayout.part(p, 0L), RocksLayout.fileEnd(p));
                b.deleteRange(RocksLayout.dirStart(p), RocksLayout.dirEnd(p));
            }
            for (String name : partials) {
                RocksLayout.deleteAll(b, Archives.path(name));
            }
            // the main.state is reset.
            byte[] ms = RocksLayout.path("main.state");
            b.deleteRange(RocksLayout.part(ms, 0L), RocksLayout.fileEnd(ms));
            // the time records of the removed heads go with them.
            if (target < Integer.MAX_VALUE) {
                b.deleteRange(RocksLayout.timeKey(target + 1), RocksLayout.timeEnd());
            }
            // All deletions go in one write, so either all of them happen or none.
            db.write(writeOptions, b);
        } catch (RocksDBException e) {
            throw new IOException("Could not remove the revisions above " + target + ", nothing was removed: " + e.getMessage(), e);
        }
        try {
            // The batch is already applied when the sync fails, so Unsynced reports the removal as
            // done rather than undone.
            db.syncWal();
        } catch (RocksDBException e) {
            throw new Unsynced(target, removed, e);
        }
        List<byte[][]> ranges = new ArrayList<>(ranges(removed, target));
        // The deleted partial archives are owed a compaction too.
        for (String name : partials) {
            ranges.add(Archives.range(name));
        }
        return ranges;
    }

    /** The key ranges of the removed roots, of {@code main.state} and of the time records above the target. */
    static List<byte[][]> ranges(List<String> removed, int target) {
        List<byte[][]> ranges = new ArrayList<>();
        for (String name : removed) {
            byte[] p = name.getBytes(StandardCharsets.UTF_8);
            // One range from the first file part to the end of the directories covers both ranges
            // deleted for the root.
            ranges.add(new byte[][] { RocksLayout.part(p, 0L), RocksLayout.dirEnd(p) });
        }
        byte[] ms = RocksLayout.path("main.state");
        ranges.add(new byte[][] { RocksLayout.part(ms, 0L), RocksLayout.fileEnd(ms) });
        if (target < Integer.MAX_VALUE) {
            ranges.add(new byte[][] { RocksLayout.timeKey(target + 1), RocksLayout.timeEnd() });
        }
        return ranges;
    }
}
