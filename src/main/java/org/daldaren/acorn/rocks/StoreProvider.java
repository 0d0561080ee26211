/*
 * Supplies a new RocksStore for each database folder passed to provide, identifying itself with
 * the id "rocksdb".
 */
package org.daldaren.acorn.rocks;

import java.io.IOException;
import java.nio.file.Path;

import org.daldaren.acorn.IStoreProvider;
import org.daldaren.acorn.Store;

public class StoreProvider implements IStoreProvider {
    @Override
    public Store provide(Path dbFolder) throws IOException {
        return new RocksStore(dbFolder);
    }

    @Override
    public String getId() {
        return "rocksdb";
    }
}
