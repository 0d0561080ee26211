/*
 * Names one node in a slash-delimited hierarchy kept in a RocksStore. Each key holds its store and
 * parent, and its full path and UTF-8 bytes are computed once, when it is built. Every storage
 * operation (existence, directory creation, deletion, counting, copy, move, atomic save, sync) is
 * handed to the store with this key as argument. Two keys are equal when they share the same store
 * instance and path.
 */
package org.daldaren.acorn.rocks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.daldaren.acorn.AcornKey;
import org.daldaren.db.IO;

public class AcornKeyRocks implements AcornKey {

    private final RocksStore store;

    // null if root directory:
	private final AcornKeyRocks parent;

    private final String name;

    // full path, no starting or ending slash, uses slash as a delimiter:
    private final String path ;
    
    // path as UTF8-encoded byte array used as a RocksDB key:
    private final byte[] pathBytes;

    /**
     * Rejects empty names and names holding '/', '\0' or '\1', so splitting a path on '/' gives
     * back exactly the names that built it.
     */
    public AcornKeyRocks(RocksStore store, AcornKeyRocks parent, String name) {
    	if (name.isEmpty() || name.indexOf('/')>=0 || name.indexOf('\0')>=0 || name.indexOf('\1')>=0)
    		throw new IllegalArgumentException("Not a valid name for a RocksDB store key: '" + name + "'");
    	this.store = store;
    	this.parent = parent;
        this.name = name;
    	// Builds the path from the parent's: parent "a/b" and name "c" give "a/b/c"; a root key's
    	// path is its bare name.
    	path = parent==null ? name : (parent.path+ "/" + name);
    	pathBytes = path.getBytes(StandardCharsets.UTF_8);
	}

	AcornKeyRocks parent() {
		return parent;
	}

	/** @return full path with no starting or ending slash,
	 *  encoded with UTF-8
	 */
	byte[] pathBytes() {
		return pathBytes;
	}

	String path() {
		return path;
	}

	RocksStore store() {
		return store;
	}

	/**
	 * Follows parent links to the key with no parent, in steps equal to the depth.
	 */
	AcornKeyRocks root() {
		AcornKeyRocks r = this;
		while(r.parent!=null) {
			r = r.parent;
		}
		return r;
	}

	@Override
	public IO getIO() {
		return new RocksIO(store, this);
	}

	@Override
	public boolean exists() throws IOException {
		return store.exists(this);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String debugLocation() {
		return store.debugLocation(path);
	}

	@Override
	public AcornKey child(String name) {
		return new AcornKeyRocks(store, this, name);
	}

	@Override
	public void ensureExists() throws IOException {
		store.ensureDirectory(this);
	}

	@Override
	public boolean sameName(String name) {
		return this.name.equals(name);
	}

	@Override
	public void deleteIfExists() throws IOException {
		store.deleteIfExists(this);
	}

	@Override
	public int countChildren() throws IOException {
		return store.countChildren(this);
	}

	@Override
	public void sync() throws IOException {
		// Syncs the store's whole write-ahead log, not only this key's data.
		store.syncWal();
	}

	@Override
	public void syncChildren() throws IOException {
		// Does the same as sync(): one WAL sync covers every child.
		store.syncWal();
	}

	@Override
	public void copyTo(AcornKey to) throws IOException {
		// The target must also be an AcornKeyRocks, or the cast throws ClassCastException; move
		// does the same.
		store.copy(this, (AcornKeyRocks)to);
	}

	@Override
	public void moveTo(AcornKey to) throws IOException {
		store.move(this, (AcornKeyRocks)to);
	}

	@Override
	public void saveAtomically(byte[]... data) throws IOException {
		store.saveAtomically(this, data);
	}

	@Override
	public void deleteAll() throws IOException {
		store.deleteAll(this);
	}

	@Override
	public int hashCode() {
		// Combines the same two things equals compares: the path and the store's identity.
		return path.hashCode()*31 + System.identityHashCode(store);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AcornKeyRocks other = (AcornKeyRocks) obj;
		// Compares stores by reference, so equal paths in two store instances are different keys.
		if (store!=other.store)
			return false;
		if (!path.equals(other.path))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return store + ":" + path;
	}

}
