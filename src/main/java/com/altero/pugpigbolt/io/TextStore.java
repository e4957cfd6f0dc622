package com.altero.pugpigbolt.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A UTF-8 text file.
 */
public class TextStore
{
    private final File file;

    public TextStore(File file)
    {
        this.file = file;
    }

    /**
     * The whole file, or "" when it cannot be read.
     */
    public String read()
    {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
