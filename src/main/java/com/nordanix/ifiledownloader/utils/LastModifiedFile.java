/*
 * A Comparable wrapper ordered by the wrapped file's lastModified time, ascending; Long.compare
 * avoids the overflow that subtracting the two times could cause.
 */
package com.nordanix.ifiledownloader.utils;

import java.io.File;

/**
 * Wraps a File so that Arrays.sort orders files by last-modified time, oldest first.
 */
public class LastModifiedFile implements Comparable<LastModifiedFile> {
    public File f;

    public LastModifiedFile(File file) {
        f = file;
    }

    @Override
    public int compareTo(LastModifiedFile other) {
        return Long.compare(f.lastModified(), other.f.lastModified());
    }
}
