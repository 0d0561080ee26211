// A stand-in for the Acorn database's API, which loads this store: the member the store reads.
package org.daldaren.acorn;

public class MainState {

    /** The next working revision; the newest committed one is headDir - 1. */
    public int headDir;
}
