/*
 * Checks how Config reads a command-line array: a flag that takes a value, a switch flag, leftover
 * words kept as positional arguments in order, the error for a flag short of its value, and that a
 * repeated flag keeps its last value.
 */
package uk.ac.pelmemex.cs.javatester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void flagsAndPositionalArguments() {
        // "--test" takes the next word, testQ5, as its value, so "bottest" and "pw" remain as
        // positional arguments 0 and 1, and "--runAll" between them is not counted.
        Config config = new Config(new String[] { "--test", "testQ5", "bottest", "--runAll", "pw" });
        assertEquals("testQ5", config.getTestPrefix());
        assertTrue(config.getRunAllTests());
        assertFalse(config.getRunHiddenTests());
        assertEquals(2, config.numPositionalArgs());
        assertEquals("bottest", config.getPositionalArg(0));
        assertEquals("pw", config.getPositionalArg(1));
    }

    @Test
    void flagMissingItsArgumentThrows() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new Config(new String[] { "--runAll", "--test" }));
        assertEquals("Flag --test requires 1 arguments.", e.getMessage());
    }

    @Test
    void lastOfARepeatedFlagWins() {
        assertEquals("testQ2", new Config(new String[] { "--test", "testQ1", "--test", "testQ2" }).getTestPrefix());
    }
}
