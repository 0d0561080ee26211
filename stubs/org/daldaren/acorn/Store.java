// A stand-in for the Acorn database's API, which loads this store: the members the store implements.
package org.daldaren.acorn;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.stream.Stream;

public interface Store {

    void backup(Path target) throws IOException;

    void dispose();

    void ensureExists() throws IOException;

    AcornKey rootKey(String name);

    Stream<AcornKey> directories() throws IOException;

    void tryPurgeDirectory(AcornKey key, MainState mainState);

    void delete(Collection<? extends AcornKey> keys) throws IOException;
}
