/*
 * Reads a named classpath resource fully into memory and throws FileNotFoundException when the
 * class loader finds no such resource. The try-with-resources block closes the stream on every
 * path.
 */
package com.apptimize;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Resources packaged with the library.
final class EmbeddedResources {
    private EmbeddedResources() {
    }

    static byte[] read(String name) throws IOException {
        try (InputStream in = EmbeddedResources.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException(name);
            }
            return in.readAllBytes();
        }
    }
}
