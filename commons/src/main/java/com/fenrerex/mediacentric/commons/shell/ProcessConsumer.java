package com.fenrerex.mediacentric.commons.shell;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * A command to run: {@link #consume()} starts it, reads its standard output and error (into the
 * buffers given with {@link #output(StringBuilder)} and {@link #error(StringBuilder)}) and
 * waits for its end.
 */
public class ProcessConsumer {

    private final ProcessBuilder builder;
    private StringBuilder output = new StringBuilder();
    private StringBuilder error = new StringBuilder();

    public ProcessConsumer(List<String> command) {
        this.builder = new ProcessBuilder(command);
    }

    /**
     * Words of a command line: split on blanks, except inside double or single quotes (the
     * quotes are removed).
     */
    public static List<String> parse(String commandLine) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        for (char c : commandLine.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }

    public void output(StringBuilder buffer) {
        this.output = buffer;
    }

    public void error(StringBuilder buffer) {
        this.error = buffer;
    }

    /** Runs the command to its end and returns its exit status (an interruption is an IOException). */
    public int consume() throws IOException {
        Process process = builder.start();
        process.getOutputStream().close();
        Thread errReader = new Thread(() -> read(process.getErrorStream(), error), "process-stderr");
        errReader.start();
        read(process.getInputStream(), output);
        try {
            int status = process.waitFor();
            errReader.join();
            return status;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running " + builder.command().get(0), e);
        }
    }

    /** Runs the command to its end and returns its standard output. */
    public String consumeAsString() throws IOException {
        consume();
        return output.toString();
    }

    private static void read(InputStream stream, StringBuilder buffer) {
        try {
            String text = IOUtils.toString(stream, Charset.defaultCharset());
            synchronized (buffer) {
                buffer.append(text);
            }
        } catch (IOException e) {
            synchronized (buffer) {
                buffer.append(e.getMessage());
            }
        }
    }
}
