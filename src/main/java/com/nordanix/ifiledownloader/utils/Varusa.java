package com.nordanix.ifiledownloader.utils;

import java.io.File;

/**
 * Wraps a File so that Arrays.sort orders files by last-modified time, oldest first.
 */
public class Varusa implements Comparable<Varusa> {
    public File f;

    public Varusa(File file) {
        f = file;
    }

    @Override
    public int compareTo(Varusa other) {
        return Long.compare(f.lastModified(), other.f.lastModified());
    }
}
