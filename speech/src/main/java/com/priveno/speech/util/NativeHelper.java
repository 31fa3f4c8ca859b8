/*
 * Copies a class path resource to a file path in 8 KB chunks, replacing any existing file and
 * checking nothing about the content.
 */
package com.priveno.speech.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class NativeHelper {
    private NativeHelper() {
    }

    /**
     * Copies the library at pathInJar, a class path resource, to the file at path.
     *
     * @throws IOException when the class path has no such resource, or the copy fails
     */
    public static void installLibrary(String pathInJar, String path) throws IOException {
        // An empty pathInJar is refused without a lookup, ending in the same IOException as a
        // missing resource.
        InputStream in = pathInJar.isEmpty() ? null : NativeHelper.class.getResourceAsStream(pathInJar);
        if (in == null) {
            throw new IOException("no library at \"" + pathInJar + "\" in the class path");
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
