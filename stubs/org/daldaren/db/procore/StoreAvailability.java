// A stand-in for the Acorn database's API, which loads this store: the members the store implements.
package org.daldaren.db.procore;

public interface StoreAvailability {

    String store();

    String unusableReason();
}
