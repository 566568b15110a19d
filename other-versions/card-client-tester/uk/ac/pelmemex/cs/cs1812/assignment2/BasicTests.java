/*
 * Holds the basic tests for the card assignment, one public boolean method per question, each
 * building its own CodeTester so logs and settings do not carry across tests. The Q1 and Q2 tests
 * check Rank, Card and CardTest without a network, and Q4_01 feeds CardInputStream a fixed
 * in-memory message. The remaining tests connect to the configured server with the base class's
 * test account and compare results with its fixed data. Failures are reported through ct.fail or a
 * thrown FailedTestException, and networked tests close the client before rethrowing.
 */
package uk.ac.pelmemex.cs.cs1812.assignment2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;

/**
 * This class will test the basic functionality of your code.
 *
 */
public class BasicTests extends Assignment2BaseTester {

    /**
     * Used as TRUE.equals(result) or FALSE.equals(result), which never throws on a null result. A
     * check fails only on the exact Boolean value it names.
     */
    private static final Boolean TRUE = true;
    private static final Boolean FALSE = false;
    private static final Integer ZERO = 0;

    public BasicTests(final Config config) {
        super(config);
    }

    public BasicTests(final String server, final int port, 
            final String rankEnum, final String cardClass, 
            final String cardTestClass, final String hollomonClientClass,
            final String cardInputStreamClass, final Config config) {
        super(server, port, rankEnum, cardClass, cardTestClass,
                hollomonClientClass, cardInputStreamClass, config);
    }

    /**
     * Passes when the class is an enum and valueOf succeeds for both UNIQUE and COMMON.
     */
    public boolean testQ1_01_RankEnum() throws FailedTestException {
        
        final CodeTester ct = new CodeTester();
        
        final Class<?> rank = ct.loadClass(getRankEnum());
        
        if (!rank.isEnum()) {
            throw new FailedTestException("The Rank class is not "
                    + "declared as an enum class.");
        }
        
        // The two messages distinguish a missing valueOf method from valueOf failing on the given
        // constant name.
        ct.callStaticMsg("The Rank class does not contain valueOf, "
                + "but all enum classes contain valueOf. Something is "
                + "very wrong!", "Could not find the UNIQUE value in "
                        + "the Rank enum.", null, rank, "valueOf", "UNIQUE");
        
        ct.callStaticMsg("The Rank class does not contain valueOf, "
                + "but all enum classes contain valueOf. Something is "
                + "very wrong!", "Could not find the COMMON value in "
                        + "the Rank enum.", null, rank, "valueOf", "COMMON");
        
        return true;
        
    }

    /**
     * Checks Card's equals, hashCode and compareTo on cards built from the COMMON rank. card1 and
     * card3 have identical fields; card2 differs in id and name.
     */
    public boolean testQ2_01_Card() throws FailedTestException {

        final CodeTester ct = new CodeTester();

        // Shows the bare constant as Rank.COMMON, so logged constructor calls read like source
        // code.
        ct.setLogIdealizer(log -> log.replaceAll("COMMON", "Rank.COMMON"));
        // Recording is off while looking up the rank, so the log starts at the card constructions.
        ct.setIsRecording(false);

        final Class<?> rank = ct.loadClass(getRankEnum());
        final Object common = ct.callStatic(null, rank, "valueOf", "COMMON");

        ct.setIsRecording(true);

        final Object card1 = ct.construct(getCardClass(), 1L,
                "card1", common);

        final Object card2 = ct.construct(getCardClass(), 2L,
                "card2", common);

        final Object card3 = ct.construct(getCardClass(), 1L,
                "card1", common);

        ct.setIsRecording(false);

        if (TRUE.equals(ct.call(null, card1, "equals", card2))) {
            ct.fail("After calling\n\n:LOG:"
                    + "\nexpected the result of :LASTCALL:"
                    + " to be false because the two cards are different.");
        }

        // Equal fields must give equals true.
        if (FALSE.equals(ct.call(null, card1, "equals", card3))) {
            ct.fail("After calling\n\n:LOG:"
                    + "\nexpected the result of :LASTCALL:"
                    + " to be true because the two cards have "
                    + "the same id, name, and rank.");
        }

        ct.setIsRecording(true);

        // Building "card1" through a StringBuilder yields a String object distinct from the
        // literal, so a Card comparing names with == would report card1 and card4 unequal.
        final Object sb1 = ct.construct("java.lang.StringBuilder", "card1");

        final Object name1 = ct.call(null, sb1, "toString");

        final Object card4 = ct.construct(getCardClass(), 1L, name1, common);

        ct.setIsRecording(false);

        if (FALSE.equals(ct.call(null, card1, "equals", card4))) {
            ct.fail("After calling\n\n:LOG:"
                    + "\nexpected the result of :LASTCALL:"
                    + " to be true because the two cards have "
                    + "the same id, name, and rank. Make sure you are not "
                    + "using == for comparing strings.");
        }

        // Equal cards must share a hash code, here checked for card1 and card3.
        final Object hash1 = ct.call(null, card1, "hashCode");
        final Object hash2 = ct.call(null, card3, "hashCode");

        if (!hash1.equals(hash2)) {
            ct.fail("After calling\n\n:LOG:"
                    + "\nexpected the result of :LASTCALL:"
                    + " to be equal to :LLASTCALL:"
                    + " because the two cards are equal.");
        }

        final Object compare13 = ct.call(null, card1, "compareTo", card3);

        if (!(compare13 instanceof Integer)) {
            ct.fail("After calling\n\n:LOG:"
                    + "\nexpected result of :LASTCALL:"
                    + " to be an integer but instead it was a "
                    + compare13.getClass().getSimpleName());
        }

        // ZERO.equals does the check without unboxing, and compare13 is already known to be an
        // Integer here.
        if (!ZERO.equals(compare13)) {
            ct.fail("After calling\n\n:LOG:"
                    + "\nexpected result of :LASTCALL:"
                    + " to be 0 because the two cards are equal, "
                    + "instead it was :ARG0:.", compare13);
        }

        ct.setIsRecording(true);

        // card5 has the same id and rank as card2 but the name "acard2". The failure message
        // expects card5 to come before card2, so card2.compareTo(card5) must be positive.
        final Object card5 = ct.construct(getCardClass(), 2L,
                "acard2", common);

        ct.setIsRecording(false);

        final Integer compare25
                = (Integer) ct.call(null, card2, "compareTo", card5);

        // Fails when compare25 <= 0. For example, a result of 0 gives 0.compareTo(0) = 0 >= 0,
        // which fails, while 5 gives -1, which passes.
        if (ZERO.compareTo(compare25) >= 0) {
            ct.fail("After calling\n\n:LOG:"
                    + "\nexpected result of :LASTCALL:"
                    + " to be > 0 because :ARG0:"
                    + " comes before :ARG1:"
                    + ". Instead the result was "
                    + ":ARG2:", card5, card2, compare25);
        }

        return true;

    }

    /**
     * Passes as soon as the CardTest class loads; none of its members are run.
     */
    public boolean testQ2_02_CardTest() throws FailedTestException {

        final CodeTester ct = new CodeTester();
        ct.loadClass(getCardTestClass());

        return true;
    }

    /**
     * A valid login must return non-null and an invalid one null, with each attempt on its own
     * client through doSimpleLogin.
     */
    public boolean testQ3_01_Login() throws FailedTestException {

        final CodeTester ct = new CodeTester();
        ct.setTimeout(TIMEOUT);

        final Object res1 = doSimpleLogin(ct, getTestUsername(),
                getTestPassword());

        if (null == res1) {
            ct.fail("After\n\n:LOG:"
                    + "\nexpected result of login not to be null. "
                    + "The login should have been successful.");
        }

        final Object res2 = doSimpleLogin(ct, "iamnotauser",
                "maybethisisapassword");

        if (null != res2) {
            ct.fail("After\n\n:LOG:"
                    + "\nexpected the result of login to be null "
                    + "because the login details were not correct.");
        }

        return true;
    }

    public boolean testQ4_01_CardInputStream() throws FailedTestException {

        final CodeTester ct = new CodeTester();
        ct.setTimeout(TIMEOUT);

        // The message reads, in order: a CARD header, the id, the name, the rank, the price and a
        // trailing OK response. readCard is expected to consume up to the price so that
        // readResponse then yields "OK".
        final String cardData = "CARD\n"
                + "12345\n"
                + "BUTLER\n"
                + "COMMON\n"
                + "0\n"
                + "OK\n";
        // The text is plain ASCII, so the platform's default charset gives the same bytes.
        final InputStream testData = new ByteArrayInputStream(cardData.getBytes());

        ct.setIsRecording(false);

        final Class<?> rank = ct.loadClass(getRankEnum());
        final Object common = ct.callStatic(null, rank, "valueOf", "COMMON");

        ct.setIsRecording(true);

        // The first replace shows the rank as Rank.COMMON. The second replace swaps the
        // constructor's argument for the word inputStream, and the suffix below prints what that
        // stream holds.
        ct.setLogIdealizer(log -> log.replaceAll("COMMON", "Rank.COMMON")
                .replaceAll("Stream\\(.*\\);", "Stream(inputStream);"));
        ct.setLogSuffix("\nwhere inputStream is a stream containing only\n\n"
                + cardData);

        final Object cis = ct.construct(getCardInputStreamClass(), testData);
        // The expected card is built from the same id, name and rank as the stream text. The
        // stream's price field has no counterpart here.
        final Object expected = ct.construct(getCardClass(), 12345L,
                "BUTLER", common);

        final Object card = ct.call(null, cis, "readCard");

        final String baseFail = "After\n\n:LOG:\nexpected ";

        if (card == null) {
            ct.fail(baseFail + ":LASTCALL: to not be null.");
        }

        // expected.equals(card) is the check, so it uses the Card class's own equals.
        if (FALSE.equals(ct.call(null, expected, "equals", card))) {
            ct.fail(baseFail + ":LASTCALL: to be true.");
        }

        final Object ok = ct.call(null, cis, "readResponse");

        ct.setIsRecording(false);

        // The literal comes first, so a null response fails the check instead of throwing.
        if (!"OK".equals(ok)) {
            ct.fail(baseFail + ":LASTCALL:"
                    + " to return :ARG0:"
                    + " but instead got \"" + ok + "\"", "OK");
        }

        return true;
    }

    public boolean testQ4_02_GetCardList() throws FailedTestException {

        final CodeTester ct = new CodeTester();
        ct.setTimeout(TIMEOUT);

        Object client = null;

        try {

            client = ct.construct(getHollomonClientClass(),
                    getServer(), getPort());
            // With recording off, the log shows only the client construction before the login call
            // being checked.
            ct.setIsRecording(false);

            // Here login itself returns the card list, which must match the owned cards in content
            // and be sorted.
            final Object list = ct.call(null, client, "login",
                    getTestUsername(), getTestPassword());

            assertIsSortedCardList(ct, list, getTestOwnedCardData());

            ct.call(null, client, "close");

            return true;

        } catch (FailedTestException e) {
            silentCloseClient(ct, client);
            throw e;
        }
    }

    public boolean testQ5_01_Credits() throws FailedTestException {

        final CodeTester ct = new CodeTester();
        ct.setTimeout(TIMEOUT);

        Object client = null;

        ct.setLogIdealizer(log -> log.replaceAll("List ", "List<Card> "));

        try {

            client = ct.construct(getHollomonClientClass(),
                    getServer(), getPort());
            ct.call(null, client, "login",
                    getTestUsername(), getTestPassword());

            ct.setIsRecording(false);

            final Object credits = ct.call(null, client, "getCredits");

            // A boxed Long is required, so a method returning int, boxed as Integer, fails here.
            if (!(credits instanceof Long)) {
                ct.fail("After calling\n\n:LOG:"
                        + "\nexpected :LASTCALL:"
                        + " to return a long but instead it was a "
                        + credits.getClass().getSimpleName());
            }

            final long correctCredits = getTestCredits();

            // correctCredits autoboxes to Long, so equals compares two Longs; this is only reached
            // once credits is known to be a Long.
            if (!credits.equals(correctCredits)) {
                ct.fail("After calling\n\n:LOG:"
                        + "\nexpected :LASTCALL:"
                        + " to return :ARG0:"
                        + " but instead got :ARG1:.",
                        correctCredits, credits);
            }

            ct.call(null, client, "close");

            return true;

        } catch (FailedTestException e) {
            silentCloseClient(ct, client);
            throw e;
        }
    }

    public boolean testQ5_02_Cards() throws FailedTestException {
        // Reuses the base class check with the owned-card data.
        return testGetCardsMethod("getCards", getTestOwnedCardData());
    }

    public boolean testQ5_03_Offers() throws FailedTestException {
        // The offered cards share ids, names and ranks with the owned cards, so only the method
        // called differs in what this checks.
        return testGetCardsMethod("getOffers", getTestOfferedCardData());
    }

    public boolean testQ5_04_Buy() throws FailedTestException {

        final CodeTester ct = new CodeTester();
        ct.setTimeout(TIMEOUT);

        Object client = null;

        // The log is edited for display. List and Object become List<Card> and Card, each whole
        // line containing "r0 =" is dropped together with its line break, and any remaining r0 is
        // shown as Rank.COMMON.
        ct.setLogIdealizer(log -> log.replaceAll("List ", "List<Card> ")
                .replaceAll("Object", "Card")
                .replaceAll("(?m)^.*r0 =.*$\\r?\\n", "")
                .replaceAll("r0", "Rank.COMMON"));

        try {

            final long goodId = getTestBuySellID();
            final long badId = getTestBuySellBadID();

            // Both cards are built before the client exists, from placeholder names with COMMON
            // rank. Only their ids separate the expected success from the expected failure.
            final Object goodCard = cardDataToCard(ct,
                    new CardData(goodId, "_", "COMMON", 0));
            final Object badCard = cardDataToCard(ct,
                    new CardData(badId, "_", "COMMON", 0));

            client = ct.construct(getHollomonClientClass(),
                    getServer(), getPort());
            ct.call(null, client, "login",
                    getTestUsername(), getTestPassword());

            final Object res1 = ct.call(null, client, "buyCard", goodCard);

            // Only an explicit false fails, so any other result of buying the good card passes.
            if (FALSE.equals(res1)) {
                ct.fail("After\n\n:LOG:"
                        + "\nexpected :ARG0:"
                        + " to be true to indicate a successful purchase. "
                        + "Instead it was false.", res1);
            }

            // The same client, still logged in, is expected to refuse the card with the bad id.
            final Object res2 = ct.call(null, client, "buyCard", badCard);

            if (TRUE.equals(res2)) {
                ct.fail("After\n\n:LOG:"
                        + "\nexpected :ARG0:"
                        + " to be false to indicate the card could not be "
                        + "bought. Instead it was true.", res2);
            }

            ct.call(null, client, "close");

            return true;

        } catch (FailedTestException e) {
            silentCloseClient(ct, client);
            throw e;
        }

    }

    public boolean testQ5_05_Sell() throws FailedTestException {

        final CodeTester ct = new CodeTester();
        ct.setTimeout(TIMEOUT);

        Object client = null;

        ct.setLogIdealizer(log -> log.replaceAll("List ", "List<Card> ")
                .replaceAll("Object", "Card")
                .replaceAll("(?m)^.*r0 =.*$\\r?\\n", "")
                .replaceAll("r0", "Rank.COMMON"));

        try {

            final long goodId = getTestBuySellID();
            final long badId = getTestBuySellBadID();

            final Object goodCard = cardDataToCard(ct,
                    new CardData(goodId, "_", "COMMON", 0));
            final Object badCard = cardDataToCard(ct,
                    new CardData(badId, "_", "COMMON", 0));

            client = ct.construct(getHollomonClientClass(),
                    getServer(), getPort());
            ct.call(null, client, "login",
                    getTestUsername(), getTestPassword());

            // Offers the good card at price 99999. The call must not return false.
            final Object res1 = ct.call(null, client, "sellCard",
                    goodCard, 99999L);

            if (FALSE.equals(res1)) {
                ct.fail("After\n\n:LOG:"
                        + "\nexpected :ARG0:"
                        + " to be true to indicate the card was "
                        + "successfully put on sale. "
                        + "Instead it was false.", res1);
            }

            // Offering the card with the bad id at the same price must not return true.
            final Object res2 = ct.call(null, client, "sellCard",
                    badCard, 99999L);

            if (TRUE.equals(res2)) {
                ct.fail("After\n\n:LOG:"
                        + "\nexpected :ARG0:"
                        + " to be false because the card given "
                        + "was not sellable. Instead it was true.", res2);
            }

            ct.call(null, client, "close");

            return true;

        } catch (FailedTestException e) {
            silentCloseClient(ct, client);
            throw e;
        }
    }

}
