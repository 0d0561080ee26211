// A stand-in for the Acorn database's API, which loads this store: the members the store implements.
package org.daldaren.acorn;

import java.io.IOException;

import org.daldaren.db.IO;

public interface AcornKey {

    IO getIO();

    boolean exists() throws IOException;

    String getName();

    String debugLocation();

    AcornKey child(String name);

    void ensureExists() throws IOException;

    boolean sameName(String name);

    void deleteIfExists() throws IOException;

    int countChildren() throws IOException;

    void sync() throws IOException;

    void syncChildren() throws IOException;

    void copyTo(AcornKey to) throws IOException;

    void moveTo(AcornKey to) throws IOException;

    void saveAtomically(byte[]... data) throws IOException;

    void deleteAll() throws IOException;
}
