/*
 * Checks that lexicalising a short input with a new lexer returns an empty result.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ARTGeneratedLexerTest {

    @Test
    void lexicalisingRegistersNoInstances() {
        assertTrue(new ARTGeneratedLexer().artLexicalise("a b c").isEmpty());
    }
}
