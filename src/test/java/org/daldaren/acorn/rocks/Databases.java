package org.daldaren.acorn.rocks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.ServiceLoader;

import org.daldaren.acorn.AcornKey;
import org.daldaren.acorn.IStoreProvider;
import org.daldaren.acorn.Store;

/**
 * Databases written through the store as the Acorn database writes them, and
 * runs of the command-line tool on them.
 */
final class Databases {

    private static final byte[] MAIN_STATE_TYPE = { 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 7, 'h', 'e', 'a', 'd', 'D', 'i', 'r', 2, 0, 0, 0, 0 };

    private Databases() {
    }

    /** Opens the store through the provider "rocksdb", as the Acorn database finds it. */
    static Store open(Path folder) throws IOException {
        for (IStoreProvider p : ServiceLoader.load(IStoreProvider.class))
            if (p.getId().equals("rocksdb")) return p.provide(folder);
        throw new AssertionError("no store provider rocksdb");
    }

    /** A database in the folder with the revisions 0 to count - 1, closed. */
    static Path database(Path folder, int count) throws Exception {
        Store store = open(folder);
        commit(store, 0, count - 1);
        store.dispose();
        return folder;
    }

    /** Commits the revisions from to to, each with a data file and a head.state, and main.state after them. */
    static void commit(Store store, int from, int to) throws Exception {
        for (int n = from; n <= to; n++) {
            AcornKey revision = store.rootKey(Integer.toString(n));
            revision.ensureExists();
            revision.child("data").saveAtomically(data(n));
            byte[] body = ("head " + n).getBytes(StandardCharsets.UTF_8);
            revision.child("head.state").saveAtomically(MessageDigest.getInstance("SHA-1").digest(body), body);
        }
        store.rootKey("main.state").saveAtomically(MAIN_STATE_TYPE, ByteBuffer.allocate(4).putInt(to + 1).array());
    }

    static byte[] data(int n) {
        byte[] b = new byte[70000 + n];
        Arrays.fill(b, (byte) n);
        return b;
    }

    static byte[] read(AcornKey key) throws IOException {
        return key.getIO().readBytes(0, (int) key.getIO().length());
    }

    static final class Run {
        final int code;
        final String out;
        final String err;

        Run(int code, String out, String err) {
            this.code = code;
            this.out = out;
            this.err = err;
        }
    }

    /** Runs the command-line tool on the folder. */
    static Run tool(Path folder, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = folder.toString();
        System.arraycopy(args, 0, all, 1, args.length);
        return tool(all);
    }

    static Run tool(String[] args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int code = new RevisionTool(new PrintStream(out, true), new PrintStream(err, true)).main(args, null);
        return new Run(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }
}
