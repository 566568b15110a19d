/*
 * Runs the basic checks on the student classes: the Rank enum, the Card class and its test class,
 * logging in, reading a card from a stream, and the client's credit, card, offer, buy and sell
 * calls. Each test builds its own CodeTester, returns true on success and ends with a
 * FailedTestException, raised by ct.fail or thrown directly, on failure. Turning recording on and
 * off picks which calls show up in the :LOG: of a failure message. Every network test constructs
 * the client from getServer and getPort and logs in with the tester account. On success it closes
 * the client itself; on failure it closes it through silentCloseClient and rethrows.
 */
package uk.ac.pelmemex.cs.cs1812.assignment3;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;

/**
 * Contains the basic tests for assignment 3.
 */
public class BasicTests extends Assignment3BaseTester
{
    //These are used for equality testing
    private static final Boolean TRUE = true;
    /**
     * Comparing through these boxed constants never throws on a null result: TRUE.equals(null) and
     * FALSE.equals(null) are both false, so a null only fails a check that tests for the other
     * value.
     */
    private static final Boolean FALSE = false;
    /**
     * The base class's ZERO is private, so this class keeps its own copy for comparing compareTo
     * results.
     */
    private static final Integer ZERO = 0;
    
    /**
     * Server, port and class names keep the defaults set in Assignment3BaseTester.
     */
    public BasicTests (Config config)
    {
        super (config);
    }
    
    /**
     * Creates the tests using the given server and class names.
     */
    public BasicTests (String server, int port, String rankEnum, String cardClass,
                       String cardTestClass, String hollomonClientClass,
                       String cardInputStreamClass, Config config)
    {
        // Everything is passed on unchanged; the base class stores these values and its getters
        // return them.
        super (server, port, rankEnum, cardClass, cardTestClass, hollomonClientClass, cardInputStreamClass, config);
    }

    /**
     * Rank must be a real enum that has the constants UNIQUE and COMMON. Enum valueOf throws
     * IllegalArgumentException for an unknown name, so a missing constant is reported with the
     * second message of each call.
     */
    public boolean testQ1_01_RankEnum () throws BaseTester.FailedTestException
    {
        CodeTester ct = new CodeTester ();

        Class<?> rank = ct.loadClass (getRankEnum ());
        if (!rank.isEnum ())
        {
            // Thrown directly instead of through ct.fail, because no call has been logged yet for
            // a log to show.
            throw new FailedTestException ("The Rank class is not declared as an enum class.");
        }

        ct.callStaticMsg ("The Rank class does not contain valueOf, but all enum classes contain valueOf. "
                + "Something is very wrong!", "Could not find the UNIQUE value in the Rank enum.", null, rank,
                "valueOf", "UNIQUE");

        ct.callStaticMsg ("The Rank class does not contain valueOf, but all enum classes contain valueOf. "
                + "Something is very wrong!", "Could not find the COMMON value in the Rank enum.", null, rank,
                "valueOf", "COMMON");
        return true;
    }

    // ********** END QUESTION ONE TESTS *****************
    /**
     * Tests equals, hashCode and compareTo of the Card class.
     */
    public boolean testQ2_01_Card () throws FailedTestException
    {

        CodeTester ct = new CodeTester ();
        ct.setLogIdealizer (log -> log.replaceAll ("COMMON", "Rank.COMMON"));

    	// Loading Rank and getting COMMON is setup, so it is kept out of the log. The idealizer
    	// shows the value as Rank.COMMON when the log is displayed.
    	ct.setIsRecording (false);
        Class<?> rank = ct.loadClass (getRankEnum ());
        Object common = ct.callStatic (null, rank, "valueOf", "COMMON");
        ct.setIsRecording (true);

        //equals and hashCode tests
        Object card1 = ct.construct (getCardClass (), 1L, "card1", common);
        Object card2 = ct.construct (getCardClass (), 2L, "card2", common);
        Object card3 = ct.construct (getCardClass (), 1L, "card1", common);
        ct.setIsRecording (false);
        // Only an explicit true fails here. card1 and card2 differ in both id and name.
        if (TRUE.equals (ct.call (null, card1, "equals", card2)))
        {
            ct.fail ("After calling\n\n" 
                   + ":LOG:\n" 
                   + "expected the result of :LASTCALL: to be false "
                   + "because the two cards are different.");
        }
        // Only an explicit false fails. card3 has the same id, name and rank as card1.
        if (FALSE.equals (ct.call (null, card1, "equals", card3)))
        {
            ct.fail ("After calling\n\n" 
                   + ":LOG:\n" 
                   + "expected the result of :LASTCALL: to be true "
                   + "because the two cards have the same id, name, and rank.");
        }

        ct.setIsRecording (true);
        // StringBuilder.toString returns a new String object with the same characters. If equals
        // compared names with ==, card1.equals(card4) would then be false.
        Object sb1 = ct.construct ("java.lang.StringBuilder", "card1"); //avoid == pitfalls for comparing strings
        Object name1 = ct.call (null, sb1, "toString");
        Object card4 = ct.construct (getCardClass (), 1L, name1, common);

        ct.setIsRecording (false);
        if (FALSE.equals (ct.call (null, card1, "equals", card4)))
        {
            ct.fail ("After calling\n\n" 
                   + ":LOG:\n"
                   + "expected the result of :LASTCALL: to be true "
                   + "because the two cards have the same id, name, and rank. "
                   + "Make sure you are not using == for comparing strings.");
        }

        // Equal cards must give equal hash codes; card1 and card3 were shown equal above.
        Object hash1 = ct.call (null, card1, "hashCode");
        Object hash2 = ct.call (null, card3, "hashCode");

        /*
         * We have tested the equals method so we can always use equals to test the result and still be
         * sure our test is correct (without having to test equals again here). This is not true for
         * hashCode where we are essentially using hashCode as a replacement for equals!
         */
        if (!hash1.equals (hash2))
        {
        	ct.fail ("After calling\n\n" 
        			+ ":LOG:\n"
        			+ "expected the result of :LASTCALL: to be equal to :LLASTCALL: because "
        			+ "the two cards are equal."); 
        }

        //compareTo tests
        Object compare13 = ct.call (null, card1, "compareTo", card3);
        // The type is checked before the value, so a result that is not an Integer gets its own
        // message.
        if (!(compare13 instanceof Integer))
        {
        	ct.fail ("After calling\n\n" 
        			+ ":LOG:\n"         			
        			+ "expected result of :LASTCALL: to be an integer but instead it was a " 
        			+ compare13.getClass ().getSimpleName ());
        }

        // Equal cards must compare as exactly 0.
        if (!ZERO.equals (compare13)) //cmp != 0
        {
        	ct.fail ("After calling\n\n" 
        			+ ":LOG:\n" 
        			+ "expected result of :LASTCALL: to be 0 because the two cards are equal, instead "
        			+ "it was :ARG0:.", compare13);
        }

        ct.setIsRecording (true);
        // card5 has the same id as card2 but the name "acard2". The test needs
        // card2.compareTo(card5) > 0, so ordering must take the name into account: "card2" comes
        // after "acard2" because 'c' comes after 'a'.
        Object card5 = ct.construct (getCardClass (), 2L, "acard2", common);

        ct.setIsRecording (false);
        // The cast assumes compareTo returns an Integer, since the type check above was made on
        // compare13.
        Integer compare25 = (Integer) ct.call (null, card2, "compareTo", card5);
        // ZERO.compareTo(x) >= 0 means x <= 0. For example, a result of -2 gives 0.compareTo(-2) =
        // 1, so the test fails; a result of 2 gives -1, so it passes.
        if (ZERO.compareTo (compare25) >= 0) //cmp <= 0
        {
        	ct.fail ("After calling\n\n" 
        			+ ":LOG:\n" 
        			+ "expected result of :LASTCALL: to be > 0 because :ARG0: comes before :ARG1:. "
        			+ "Instead the result was :ARG2:", card5, card2, compare25);
        }
        return true;
    }

    public boolean testQ2_02_CardTest () throws FailedTestException
    {
        // This passes as soon as the class loads; it is neither constructed nor run.
        CodeTester ct = new CodeTester ();

    	/*
    	 * Only checks that the test class can be loaded; it is not constructed or run.
    	 */
        ct.loadClass (getCardTestClass ());

        return true;
    }

    // ********** END QUESTION TWO TESTS *****************

    public boolean testQ3_01_Login () throws FailedTestException
    {
        CodeTester ct = new CodeTester ();
        ct.setTimeout (TIMEOUT);
        // doSimpleLogin opens, logs in and closes its own client, so the two logins use separate
        // connections.
        Object res1 = doSimpleLogin (ct, getTestUsername (), getTestPassword ());
        if (null == res1)
        {
            ct.fail ("After\n\n" + ":LOG:\n"
                    + "expected result of login not to be null. The login "
                    + "should have been successful.");
        }

        // These details are not expected to belong to a user, so login must return null for them.
        Object res2 = doSimpleLogin (ct, "iamnotauser", "maybethisisapassword");
        if (null != res2)
        {
            ct.fail ("After\n\n" + ":LOG:\n"
                    + "expected the result of login to be null because the login details "
                    + "were not correct.");
        }
        return true;
    }

    // ********** END QUESTION THREE TESTS *****************
    public boolean testQ4_01_CardInputStream () throws FailedTestException
    {
        CodeTester ct = new CodeTester ();
        ct.setTimeout (TIMEOUT);
        // The lines are, in order: the CARD marker, id, name, rank, price, and then an OK
        // response. readCard must consume only the five card lines and leave OK for readResponse.
        String cardData = "CARD\n12345\nBUTLER\nCOMMON\n0\nOK\n";
        InputStream testData = new ByteArrayInputStream (cardData.getBytes ());

        //correct card
        ct.setIsRecording (false);
        Class<?> rank = ct.loadClass (getRankEnum ());
        Object common = ct.callStatic (null, rank, "valueOf", "COMMON");
        ct.setIsRecording (true);
        // The stream's object text is replaced by "inputStream" in the log, and the suffix prints
        // what that stream holds.
        ct.setLogIdealizer (log -> log.replaceAll ("COMMON", "Rank.COMMON")
                                     .replaceAll ("Stream\\(.*\\);", "Stream(inputStream);"));
        ct.setLogSuffix ("\nwhere inputStream is a stream containing only\n\n" + cardData);

        Object cis = ct.construct (getCardInputStreamClass (), testData);
        // The expected card is built while recording, so it appears in the failure log next to the
        // readCard call.
        Object expected = ct.construct (getCardClass (), 12345L, "BUTLER", common);
        Object card = ct.call (null, cis, "readCard");

        String baseFail = "After\n\n" + ":LOG:\n" + "expected ";
        if (card == null)
        {
            ct.fail (baseFail + ":LASTCALL: to not be null.");
        }
        // This relies on the expected card's own equals; only an explicit false fails.
        if (FALSE.equals (ct.call (null, expected, "equals", card)))
        {
            ct.fail (baseFail + ":LASTCALL: to be true.");
        }
        Object ok = ct.call (null, cis, "readResponse");
        ct.setIsRecording (false);
        // "OK".equals(ok) is false for null or any other object, so readResponse must return
        // exactly the string OK.
        if (!"OK".equals (ok))
        {
            ct.fail (baseFail + ":ARG0: to be :ARG1: but instead got \"" + ok + "\"", ok, "OK");
        }
        return true;
    }

    public boolean testQ4_02_GetCardList () throws FailedTestException
    {
        CodeTester ct = new CodeTester ();
        ct.setTimeout (TIMEOUT);
        Object client = null;

        try
        {
            client = ct.construct (getHollomonClientClass (), getServer (), getPort ());
            // Recording is switched off before login, so only the construction of the client is
            // recorded.
            ct.setIsRecording (false);
            Object list = ct.call (null, client, "login", getTestUsername (), getTestPassword ());
            
            // Here the list to check is the value that login returns, and it must hold the owned
            // cards.
            assertIsSortedCardList (ct, list, getTestOwnedCardData ());
            ct.call (null, client, "close");
            return true;
        }
        catch (FailedTestException e)
        {
            silentCloseClient (ct, client);
            throw e;
        }
    }

    // ********** END QUESTION FOUR TESTS *****************
    public boolean testQ5_01_Credits () throws FailedTestException
    {
        CodeTester ct = new CodeTester ();
        ct.setTimeout (TIMEOUT);
        Object client = null;
        ct.setLogIdealizer (log -> log.replaceAll ("List ", "List<Card> "));

        try
        {
            client = ct.construct (getHollomonClientClass (), getServer (), getPort ());
            ct.call (null, client, "login", getTestUsername (), getTestPassword ());
            ct.setIsRecording (false);

            // A long return value arrives boxed as a Long. For example, an int method returning
            // 2345 gives an Integer and fails this check.
            Object credits = ct.call (null, client, "getCredits");
            if (!(credits instanceof Long))
            {
                ct.fail ("After calling\n\n" + ":LOG:\n"
                        + "expected :LASTCALL: to return a long but instead it was a "
                        + credits.getClass ().getSimpleName ());
            }

            long correctCredits = getTestCredits ();
            // correctCredits is autoboxed to a Long. Long.equals is true only for a Long with the
            // same value, for example 2345L.
            if (!(credits.equals (correctCredits)))
            {
                ct.fail ("After calling\n\n" + ":LOG:\n"
                        + "expected :LASTCALL: to return :ARG0: but instead got :ARG1:.", 
                        correctCredits, credits);
            }

            ct.call (null, client, "close");
            return true;
        }
        catch (FailedTestException e)
        {
            silentCloseClient (ct, client);
            throw e;
        }
    }

    public boolean testQ5_02_Cards () throws FailedTestException
    {
        return testGetCardsMethod ("getCards", getTestOwnedCardData ());
    }

    public boolean testQ5_03_Offers () throws FailedTestException
    {
        return testGetCardsMethod ("getOffers", getTestOfferedCardData ());
    }

    public boolean testQ5_04_Buy () throws FailedTestException
    {
        CodeTester ct = new CodeTester ();
        ct.setTimeout (TIMEOUT);
        Object client = null;

        // When the log is shown, this drops the lines that assign r0, replaces r0 with
        // Rank.COMMON, shows Object as Card, and shows List as List<Card>.
        ct.setLogIdealizer (log -> log.replaceAll ("List ", "List<Card> ")
                                      .replaceAll ("Object", "Card")
                                      .replaceAll ("(?m)^.*r0 =.*$\\r?\\n", "")
                                      .replaceAll ("r0", "Rank.COMMON"));

        try
        {
            long goodId  = getTestBuySellID ();
            long badId = getTestBuySellBadID ();
            // The cards are built before connecting. "_" is a placeholder name; the id comes from
            // getTestBuySellID or getTestBuySellBadID.
            Object goodCard = cardDataToCard (ct, new CardData (goodId, "_", "COMMON", 0));
            Object badCard  = cardDataToCard (ct, new CardData (badId, "_", "COMMON", 0));
    
            client = ct.construct (getHollomonClientClass (), getServer (), getPort ());
            ct.call (null, client, "login", getTestUsername (), getTestPassword ());
    
            Object res1;
            res1 = ct.call (null, client, "buyCard", goodCard);
            // Only an explicit false fails; :ARG0: in the message shows res1.
            if (FALSE.equals (res1))
            {
                ct.fail ("After\n\n" + ":LOG:\n"
                        + "expected :ARG0: to be true to indicate a successful purchase. "
                        + "Instead it was false.", res1);
            }
    
            // The card whose id the tester account is expected to be unable to buy must be
            // refused.
            Object res2 = ct.call (null, client, "buyCard", badCard);
            if (TRUE.equals (res2))
            {
                ct.fail ("After\n\n" + ":LOG:\n"
                        + "expected :ARG0: to be false to indicate the card could not "
                        + "be bought. Instead it was true.", res2);
            }
    
            ct.call (null, client, "close");
    
            return true;
        }
        catch (FailedTestException e)
        {
            silentCloseClient (ct, client);
            throw e;
        }
    }

    public boolean testQ5_05_Sell () throws FailedTestException
    {
        CodeTester ct = new CodeTester ();
        ct.setTimeout (TIMEOUT);
        Object client = null;

        ct.setLogIdealizer (log -> log.replaceAll ("List ", "List<Card> ")
                                      .replaceAll ("Object", "Card")
                                      .replaceAll ("(?m)^.*r0 =.*$\\r?\\n", "")
                                      .replaceAll ("r0", "Rank.COMMON"));

        try
        {
            long goodId  = getTestBuySellID ();
            long badId = getTestBuySellBadID ();
            Object goodCard = cardDataToCard (ct, new CardData (goodId, "_", "COMMON", 0));
            Object badCard  = cardDataToCard (ct, new CardData (badId, "_", "COMMON", 0));
    
            client = ct.construct (getHollomonClientClass (), getServer (), getPort ());
            ct.call (null, client, "login", getTestUsername (), getTestPassword ());
    
            Object res1;
            // The price is passed as a long literal, 99999L.
            res1 = ct.call (null, client, "sellCard", goodCard, 99999L);
            if (FALSE.equals (res1))
            {
                ct.fail ("After\n\n" + ":LOG:\n"
                        + "expected :ARG0: to be true to indicate the card was successfully put on sale. "
                        + "Instead it was false.", res1);
            }
    
            // The card whose id the tester account is expected to be unable to sell must return
            // false.
            Object res2 = ct.call (null, client, "sellCard", badCard, 99999L);
            if (TRUE.equals (res2))
            {
                ct.fail ("After\n\n" + ":LOG:\n"
                        + "expected :ARG0: to be false because the card "
                        + "given was not sellable. Instead it was true.", res2);
            }
    
            ct.call (null, client, "close");
    
            return true;
        }
        catch (FailedTestException e)
        {
            // The client is closed without letting a second failure hide the first, which is then
            // rethrown.
            silentCloseClient (ct, client);
            throw e;
        }
    }
}
