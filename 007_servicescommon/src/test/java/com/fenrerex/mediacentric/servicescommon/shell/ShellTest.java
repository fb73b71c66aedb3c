/*
 * Tests local process running and routine cycle skipping. A Command is expected to return its exit
 * code, keep its standard and error outputs apart, print as its space-joined arguments, run in the
 * background and throw IOException for a missing program. Shell.commandCall is expected to return
 * the line, its standard output and its exit code.
 */
package com.fenrerex.mediacentric.servicescommon.shell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenrerex.mediacentric.servicescommon.routines.AbstractRoutine;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ShellTest {

    @Test
    void commandRunsArgumentsAndKeepsBothOutputs() throws Exception {
        // Exiting with 3 after one line on each stream checks that the streams stay separate and
        // that the exit code comes back unchanged.
        Command command = new Command("/bin/sh", "-c", "echo out; echo err >&2; exit 3");
        assertEquals(3, command.execute());
        assertEquals("out\n", command.standard());
        assertEquals("err\n", command.error());
        assertEquals("/bin/sh -c echo out; echo err >&2; exit 3", command.toString());

        Command background = new Command("/bin/echo", "later");
        assertEquals(0, background.executeInBackground().get());
        assertEquals("later\n", background.standard());

        // A program that does not exist must raise IOException rather than yield an exit code.
        assertThrows(IOException.class, () -> new Command("/no/such/program").execute());
    }

    @Test
    void commandCallGivesCommandOutputAndExitCode() throws Exception {
        String line = "printf 'a b\\nc' ; echo ignored >&2; exit 2";
        // printf leaves no trailing newline, so "a b\nc" is the exact output; the stderr text is
        // absent from the result and the exit code comes back as the string "2".
        assertArrayEquals(new String[] {line, "a b\nc", "2"}, Shell.commandCall(line));
        assertEquals("it's", Shell.commandCall("echo -n 'it'\\''s'")[1]);
    }

    @Test
    void routineSkipsTheConfiguredNumberOfCycles() {
        AbstractRoutine routine = new AbstractRoutine() {
            public Object execute() {
                return null;
            }

            public boolean needCriticalNotification(int configurationCriticalInterval) {
                return false;
            }

            public void ackCriticalError() {
            }
        };
        routine.setCyclesJump(2);
        boolean[] skips = new boolean[6];
        for (int i = 0; i < skips.length; i++) {
            skips[i] = routine.checkCyclesJump();
        }
        // With a jump of 2 the pattern repeats every 3 calls: one cycle runs (false), the next two
        // are skipped (true).
        assertArrayEquals(new boolean[] {false, true, true, false, true, true}, skips);
    }
}
