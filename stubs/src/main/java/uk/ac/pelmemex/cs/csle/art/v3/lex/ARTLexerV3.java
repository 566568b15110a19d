package uk.ac.pelmemex.cs.csle.art.v3.lex;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ART lexer base class, which is outside code that can't be had here. It holds
 * only the two hooks that generated lexers override and the lexicalising step that calls them:
 * the preparse-whitespace hook, then the builtin hook, returning the instances they registered.
 */
public class ARTLexerV3 {

    private final List<String> instances = new ArrayList<>();

    public void artLexicalisePreparseWhitespaceInstances() {
    }

    public void artLexicaliseBuiltinInstances() {
    }

    protected void artRegisterInstance(String instance) {
        instances.add(instance);
    }

    public List<String> artLexicalise(String input) {
        instances.clear();
        artLexicalisePreparseWhitespaceInstances();
        artLexicaliseBuiltinInstances();
        return new ArrayList<>(instances);
    }
}
