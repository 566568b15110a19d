/**
 * Declares no members, so it holds no tests to run.
 */
public class CardTest {
}
