// Stand-in for the host platform's kd.bos.cache.TempFileCache: uploaded files kept as temp files,
// found again by the URL handed out when they were saved.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, Path> files = new ConcurrentHashMap<>();

    /**
     * Saves the stream as a temp file and returns its URL.
     */
    public String saveAsUrl(String name, InputStream in) {
        try {
            Path file = Files.createTempFile("tempfile", "-" + name);
            file.toFile().deleteOnExit();
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            String url = "tempfile/" + UUID.randomUUID() + "/" + name;
            files.put(url, file);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        Path file = files.get(url);
        if (file == null) {
            throw new IllegalArgumentException("temp file not found: " + url);
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
