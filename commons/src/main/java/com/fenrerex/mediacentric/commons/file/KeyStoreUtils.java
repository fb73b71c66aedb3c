package com.fenrerex.mediacentric.commons.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;

/**
 * A file of API credentials (properties: key name = value). A file that does not exist yet is
 * created with the key names the Initializor expects and empty values, for an administrator to
 * fill in.
 */
public final class KeyStoreUtils {

    /** Receives the credentials read from the file. */
    public interface Injectable {
        void inject(Properties properties);
    }

    /** Names the keys a new credentials file holds. */
    public interface Initializor {
        void defaultContent(List<String> properties);
    }

    private final File file;

    private KeyStoreUtils(File file) {
        this.file = file;
    }

    /** The credentials file at the path, created from the Initializor's key names when missing. */
    public static KeyStoreUtils getInstance(String path, Initializor initializor) throws MediaCentricException {
        if (path == null || path.isBlank()) {
            throw new MediaCentricException("No credentials file configured");
        }
        File file = new File(path);
        if (!file.exists()) {
            List<String> keys = new ArrayList<>();
            if (initializor != null) {
                initializor.defaultContent(keys);
            }
            Properties empty = new Properties();
            keys.forEach(key -> empty.setProperty(key, ""));
            File dir = file.getAbsoluteFile().getParentFile();
            try {
                Files.createDirectories(dir.toPath());
                try (OutputStream out = Files.newOutputStream(file.toPath())) {
                    empty.store(out, "Credentials: fill in the values");
                }
            } catch (IOException e) {
                throw new MediaCentricException("Cannot create the credentials file " + path, e);
            }
        }
        return new KeyStoreUtils(file);
    }

    /** Reads the file and hands its credentials to the Injectable. */
    public void inject(Injectable injectable) throws MediaCentricException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            throw new MediaCentricException("Cannot read the credentials file " + file, e);
        }
        injectable.inject(properties);
    }
}
