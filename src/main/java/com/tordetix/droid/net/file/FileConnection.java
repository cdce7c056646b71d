/*
 * Turns a file URL into a File and keeps an open flag that close clears. Nothing is read or
 * written here.
 */
package com.tordetix.droid.net.file;

import java.io.File;
import java.net.URI;

public final class FileConnection
        implements javax.connection.FileConnection {
    private File file;
    private boolean open;

    public FileConnection(String url) {
        // URI.create and File(URI) throw IllegalArgumentException for bad syntax or for a URI that
        // is not an absolute file URI.
        this(new File(URI.create(url)));
    }

    private FileConnection(File file) {
        this.file = file;
        this.open = true;
    }

    @Override
    public final void close() {
        this.open = false;
    }
}
