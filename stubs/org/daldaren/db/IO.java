// A stand-in for the Acorn database's API, which loads this store: the members the store implements.
package org.daldaren.db;

import java.io.IOException;

public interface IO {

    int saveBytes(byte[] bytes, int length, boolean overwrite) throws IOException;

    byte[] readBytes(long offset, int length) throws IOException;

    long length() throws IOException;
}
