// An example host, in place of the Acorn database that loads this store: it finds the store as the
// Acorn database does, commits a revision through it when given a text, and reads the head back.
package org.daldaren.acorn;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.daldaren.db.IO;
import org.daldaren.db.procore.StoreAvailability;

public class ExampleHost {

    /** How main.state starts, before the four bytes of headDir. */
    private static final byte[] MAIN_STATE_TYPE = { 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 7, 'h', 'e', 'a', 'd', 'D', 'i', 'r', 2, 0, 0, 0, 0 };

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp \"target/classes:target/lib/*\" org.daldaren.acorn.ExampleHost <db folder> [<text>]");
            System.exit(2);
        }
        Path dbFolder = Paths.get(args[0]);
        for (StoreAvailability a : ServiceLoader.load(StoreAvailability.class))
            if (a.store().equals("rocksdb")) {
                String reason = a.unusableReason();
                System.out.println(reason == null ? "store rocksdb: usable" : "store rocksdb: unusable: " + reason);
            }
        Store store = null;
        for (IStoreProvider p : ServiceLoader.load(IStoreProvider.class))
            if (p.getId().equals("rocksdb"))
                store = p.provide(dbFolder);
        if (store == null)
            throw new IllegalStateException("no store provider rocksdb");
        try {
            AcornKey mainStateKey = store.rootKey("main.state");
            // Without main.state (as a rollback leaves it), the Acorn database goes on from the newest revision.
            int headDir = mainStateKey.exists() ? headDir(mainStateKey.getIO())
                    : store.directories().map(AcornKey::getName).filter(name -> name.matches("\\d+"))
                            .mapToInt(name -> Integer.parseInt(name) + 1).max().orElse(0);
            if (args.length > 1) {
                int n = headDir;
                AcornKey revision = store.rootKey(Integer.toString(n));
                IO data = revision.child("data").getIO();
                byte[] first = ("revision " + n + ": ").getBytes(StandardCharsets.UTF_8);
                byte[] second = args[1].getBytes(StandardCharsets.UTF_8);
                data.saveBytes(first, first.length, false);
                data.saveBytes(second, second.length, false);
                revision.child("head.state").saveAtomically(MessageDigest.getInstance("SHA-1").digest(second), second);
                headDir = n + 1;
                mainStateKey.saveAtomically(MAIN_STATE_TYPE, ByteBuffer.allocate(4).putInt(headDir).array());
                MainState mainState = new MainState();
                mainState.headDir = headDir;
                for (AcornKey root : store.directories().collect(Collectors.toList()))
                    store.tryPurgeDirectory(root, mainState);
                System.out.println("committed revision " + n);
            }
            List<String> roots = store.directories().map(AcornKey::getName).collect(Collectors.toList());
            System.out.println("roots: " + String.join(", ", roots));
            if (headDir > 0) {
                IO head = store.rootKey(Integer.toString(headDir - 1)).child("head.state").getIO();
                byte[] h = head.readBytes(0, (int) head.length());
                System.out.println("head: revision " + (headDir - 1) + ": "
                        + new String(h, 20, h.length - 20, StandardCharsets.UTF_8));
            }
        } finally {
            store.dispose();
        }
    }

    private static int headDir(IO io) throws Exception {
        byte[] b = io.readBytes(0, (int) io.length());
        return ByteBuffer.wrap(b, b.length - 4, 4).getInt();
    }
}
