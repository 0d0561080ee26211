package org.daldaren.acorn.rocks;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteOptions;

/**
 * The list of key ranges that are still owed a compaction, stored in the
 * database under one key.
 */
final class OwedCompaction {

    /** {@code \0compact}. */
    static final byte[] KEY = { 0, 'c', 'o', 'm', 'p', 'a', 'c', 't' };

    private OwedCompaction() {
    }

    /** The ranges that are owed a compaction, each a begin and an end. Empty if none are, or if the value cannot be read. */
    static List<byte[][]> read(RocksDB db) throws RocksDBException {
        // A missing key reads as an empty list, the same as nothing owed.
        byte[] v = db.get(KEY);
        List<byte[][]> ranges = new ArrayList<>();
        if (v == null) return ranges;
        try {
            ByteBuffer b = ByteBuffer.wrap(v);
            while (b.hasRemaining()) {
                // A range is two length-prefixed byte strings; a value that cannot be read is treated as nothing owed.
                byte[] begin = new byte[length(b)];
                b.get(begin);
                byte[] end = new byte[length(b)];
                b.get(end);
                ranges.add(new byte[][] { begin, end });
            }
        } catch (RuntimeException e) {
            // A partly read list is dropped whole, so no range from a damaged value is ever
            // returned.
            ranges.clear();
        }
        return ranges;
    }

    private static int length(ByteBuffer b) {
        int n = b.getInt();
        // A length past the bytes left would make the next get throw; failing here gives the
        // reason. A short length prefix throws from getInt instead.
        if (n < 0 || n > b.remaining()) throw new IllegalArgumentException("a length of " + n + " with " + b.remaining() + " bytes left");
        return n;
    }

    /**
     * Writes the list of ranges owed a compaction, through a put. If the list
     * is empty, the key is deleted instead of stored empty.
     */
    static void write(RocksDB db, WriteOptions writeOptions, List<byte[][]> ranges) throws RocksDBException {
        if (ranges.isEmpty()) {
            db.delete(writeOptions, KEY);
            return;
        }
        int size = 0;
        for (byte[][] r : ranges) {
            // Each range costs two four-byte lengths plus its two keys, so begin 3 bytes and end 5
            // bytes take 16.
            size += 8 + r[0].length + r[1].length;
        }
        ByteBuffer b = ByteBuffer.allocate(size);
        for (byte[][] r : ranges) {
            // The layout must match read: a big-endian int length before each key, begin then end.
            b.putInt(r[0].length).put(r[0]).putInt(r[1].length).put(r[1]);
        }
        db.put(writeOptions, KEY, b.array());
    }
}
