// A stand-in for the Acorn database's API, which loads this store: the members the store implements.
package org.daldaren.acorn;

import java.io.IOException;
import java.nio.file.Path;

public interface IStoreProvider {

    Store provide(Path dbFolder) throws IOException;

    String getId();
}
