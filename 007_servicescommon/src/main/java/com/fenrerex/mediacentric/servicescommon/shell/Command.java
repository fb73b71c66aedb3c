package com.fenrerex.mediacentric.servicescommon.shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;

public class Command {

    /**
     * Shell instance
     */
    protected Shell shell = new Shell();

    /**
     * Exec command arguments
     */
    protected String[] arguments = new String[1];

    /**
     * Stdout and sterr buffer result
     */
    protected ByteArrayOutputStream stdStream = new ByteArrayOutputStream();
    protected ByteArrayOutputStream errStream = new ByteArrayOutputStream();

    /**
     * Default constructor
     */
    public Command() {

    }

    /**
     * Constructor with arguments
     *
     * @param args The arguments
     */
    public Command(String... args) {
        this.arguments = args;
    }

    /**
     * Set the command arguments to execute
     *
     * @param args The arguments
     */
    public void setArguments(String... args) {
        // Replaces the default one-element array, whose single entry stays null until arguments
        // are set.
        this.arguments = args;
    }

    /**
     * Execute the command
     *
     * @return The exit code
     * @throws IOException Cannot execute
     */
    public int execute() throws IOException {
        // Both buffers are cleared first, so standard() and error() hold only this run's output.
        this.stdStream.reset();
        this.errStream.reset();
        return this.shell.exec(this.arguments).output(this.stdStream).error(this.errStream).consume();
    }

    /**
     * Execute the command in background
     *
     * @return The exit code future
     */
    public Future<Integer> executeInBackground() {
        // The same buffers serve every run, so starting another run clears the output of this one.
        this.stdStream.reset();
        this.errStream.reset();
        return this.shell.exec(this.arguments).output(this.stdStream).error(this.errStream).consumeInBackground();
    }

    /**
     * Get the stdout instance
     *
     * @return stdout result
     */
    public String standard() {
        // Bytes are decoded with the platform default charset.
        return this.stdStream.toString();
    }

    /**
     * Get the stderr instance
     *
     * @return stderr result
     */
    public String error() {
        return this.errStream.toString();
    }

    /**
     * Build the command line associated
     *
     * @return The command line
     */
    @Override
    public String toString() {
        // Arguments are joined with single spaces and no quoting, so an argument that contains
        // spaces cannot be told apart from two arguments.
        return StringUtils.join(arguments, " ");
    }

    /**
     * Return the shell instance
     *
     * @return -
     */
    public Shell getShell() {
        return this.shell;
    }
}
