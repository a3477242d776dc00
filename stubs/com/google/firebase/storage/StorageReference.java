// Stand-in for Firebase Storage's StorageReference (not served here): a path, equal by path.
package com.google.firebase.storage;

import java.io.File;

public final class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // Slashes are not normalized, so "a/" with child "/b" gives "a///b"; Firebase trims them.
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getPath() {
        return "/" + path;
    }

    /** The local file that stands for this reference. */
    public File getFile() {
        return new File(System.getProperty("stubs.data", "stubs/data"), "storage/" + path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && ((StorageReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
