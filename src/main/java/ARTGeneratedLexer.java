import uk.ac.pelmemex.cs.csle.art.v3.lex.ARTLexerV3;

/**
 * Both overrides are empty, so this lexer adds no whitespace or builtin instances.
 */
public class ARTGeneratedLexer extends ARTLexerV3 {
    
    @Override
    public void artLexicalisePreparseWhitespaceInstances() {
        //no additional terms
    }
    
    @Override
    public void artLexicaliseBuiltinInstances() {
        //no additional terms
    }
}
