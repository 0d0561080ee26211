/*
 * Reports the "rocksdb" store's availability, taking any reason it is unusable from RocksStore's
 * native-library check.
 */
package org.daldaren.acorn.rocks;

import org.daldaren.db.procore.StoreAvailability;

public class Availability implements StoreAvailability {
    @Override
    public String store() {
        return "rocksdb";
    }

    @Override
    public String unusableReason() {
        return RocksStore.nativeLibraryProblem();
    }
}
