/*
 * Stores and reads one key's bytes through a RocksStore, appending each save after the previous
 * one and handing reads and the length straight to the store.
 */
package org.daldaren.acorn.rocks;

import java.io.IOException;

import org.daldaren.db.IO;

public class RocksIO implements IO {

    private final RocksStore store;
    private final AcornKeyRocks key;
    /**
     * Where the next save starts; it counts from zero for each new instance and is not taken from
     * the store's length.
     */
    private int writePosition = 0;

    public RocksIO(RocksStore store, AcornKeyRocks key) {
        this.store = store;
        this.key = key;
    }

    @Override
    public synchronized int saveBytes(byte[] bytes, int length, boolean overwrite) throws IOException {
        // Appends at the current position; overwrite starts again at offset 0.
        if (overwrite) writePosition = 0;
        int offset = writePosition;
        // The last flag is true only for an appending save at offset 0, such as the first save
        // after construction.
        store.write(key, offset, bytes, length, !overwrite && offset == 0);
        writePosition += length;
        return offset;
    }

    @Override
    public byte[] readBytes(long offset, int length) throws IOException {
        return store.read(key, offset, length);
    }

    @Override
    public long length() throws IOException {
        return store.length(key);
    }

}
