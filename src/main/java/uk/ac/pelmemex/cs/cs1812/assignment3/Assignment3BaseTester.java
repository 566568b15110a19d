package uk.ac.pelmemex.cs.cs1812.assignment3;

import java.util.LinkedList;
import java.util.List;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;

public class Assignment3BaseTester extends BaseTester
{
    protected static final int TIMEOUT = 10;

   /**
     * The username to use for testing logins with the server.
     */
    private static final String TESTER_USERNAME = "bottest";
    
    /**
     * The password to use for logging in when testing credits or cards.
     */
    private static final String TESTER_PASSWORD = "TESTER_PASSWORD_PLACEHOLDER";
    
    /**
     * The amount of credits the bot account should have.
     */
    private static final long   TESTER_CREDITS = 2345;
    
    /**
     * Class that can be used to create "real" cards from data which we can use
     * in our tests.
     */
    public static class CardData
    {
        /**
         * The price is never passed to the Card constructor in cardDataToCard, so it plays no part
         * in any equality check. Only the id, name and rank matter there.
         */
        private long   id;
        private String name;
        private String rank;
        private int    price;
        
        /**
         * The constructor for CardData just assigns to the fields.
         */
        public CardData (long id, String name, String rank, int price)
        {
            this.id = id;
            this.name = name;
            this.rank = rank;
            this.price = price;
        }
        
        public long   getID () { return id; }
        public String getName () { return name; }
        public String getRank () { return rank; }
        public int    getPrice () { return price; }
    }
    
    /**
     * A list of the cards owned by the tester account (names, ids and ranks match).
     */
    private static final List<CardData> TESTER_OWNED_CARDS;
    
    /**
     * A list of the cards offered by the tester account (names, ids, ranks, and prices match).
     */
    private static final List<CardData> TESTER_OFFERED_CARDS;
    
    /**
     * The id of a card that the tester account is expected to be able to buy and sell.
     */
    private static final long TESTER_BUY_SELL_ID = 123;
    
    /**
     * The id of a card that the tester account is expected to be unable to buy or sell.
     */
    private static final long TESTER_BUY_SELL_BAD_ID = 0;

    /**
     * Zero boxed as an Integer, used when checking the results of compareTo.
     */
    private static final Integer ZERO = 0;
    
    /**
     * The rank strings must be exact constant names of the Rank enum, because cardDataToCard
     * passes them to valueOf. The list order (ids 2, 1, 3) does not matter, since
     * assertIsSortedCardList checks membership and size, not position. Prices in the owned list
     * are 0 because they are unused there.
     */
    static
    {
    	//Note the ranks, prices, ids and names below match the test data added to the server
        TESTER_OWNED_CARDS = new LinkedList<> ();
        TESTER_OWNED_CARDS.add (new CardData (2, "test1", "COMMON", 0));
        TESTER_OWNED_CARDS.add (new CardData (1, "test2", "UNIQUE", 0));
        TESTER_OWNED_CARDS.add (new CardData (3, "atest", "COMMON", 0));
        TESTER_OFFERED_CARDS = new LinkedList<> ();
        TESTER_OFFERED_CARDS.add (new CardData (2, "test1", "COMMON", 1));
        TESTER_OFFERED_CARDS.add (new CardData (1, "test2", "UNIQUE", 2));
        TESTER_OFFERED_CARDS.add (new CardData (3, "atest", "COMMON", 3));
    }

    /**
     * The main class name passed to the base tester (none).
     */
    private static final String MAIN_CLASS = "";

    /**
     * What is the name of the rank enumerated type?
     */
    private static final String RANK_ENUM = "Rank";

    /**
     * What is the name of the card class?
     */
    private static final String CARD_CLASS = "Card";

    /**
     * What is the name of the card test class?
     */
    private static final String CARD_TEST_CLASS = "CardTest";
    
    /**
     * What is the name of the HollomonClient class?
     */
    private static final String HOLLOMON_CLIENT_CLASS = "HollomonClient";
    
    /**
     * What is the name of the CardInputStream class?
     */
    private static final String CARD_INPUT_STREAM_CLASS = "CardInputStream";

    /**
     * What is the hostname of the server?
     */
    private String server = Assignment3Tester.DEFAULT_HOST;

    /**
     * What port to connect on?
     */
    private int port = Assignment3Tester.DEFAULT_PORT;

    /**
     * What is the name of the rank enumerated type?
     */
    private String rankEnum = RANK_ENUM;

    /**
     * What is the name of the card class?
     */
    private String cardClass = CARD_CLASS;

    /**
     * What is the name of the card test class?
     */
    private String cardTestClass = CARD_TEST_CLASS;
    
    /**
     * What is the name of the HollomonClient class?
     */
    private String hollomonClientClass = HOLLOMON_CLIENT_CLASS;
    
    /**
     * What is the name of the CardInputStream class?
     */
    private String cardInputStreamClass = CARD_INPUT_STREAM_CLASS;

    //****************** GETTERS AND CONSTRUCTORS ********************
    
    public Assignment3BaseTester (Config config)
    {
        super (MAIN_CLASS, config);
    }

    /**
     * Creates a tester using the given server and class names. The network tests (Question 3 onwards)
     * connect to the given server and port.
     */
    public Assignment3BaseTester (String server, int port, String rankEnum, String cardClass,
                              String cardTestClass, String hollomonClientClass,
                              String cardInputStreamClass, Config config)
    {
        // Delegating to this(config) hands config to BaseTester first. The default server, port
        // and class names are then replaced by the given ones.
        this (config);
        this.server = server;
        this.port = port;
        this.rankEnum = rankEnum;
        this.cardClass = cardClass;
        this.cardTestClass = cardTestClass;
        this.hollomonClientClass = hollomonClientClass;
        this.cardInputStreamClass = cardInputStreamClass;
    }

    protected String getServer ()
    {
        return server;
    }

    protected int getPort ()
    {
        return port;
    }

    protected String getRankEnum ()
    {
        return rankEnum;
    }

    protected String getCardClass() 
    {
        return cardClass;
    }

    protected String getCardTestClass ()
    {
        return cardTestClass;
    }
    
    protected String getHollomonClientClass ()
    {
        return hollomonClientClass;
    }

    protected String getCardInputStreamClass ()
    {
        return cardInputStreamClass;
    }
    
    //These use the final variables and could be overridden if needed
    protected String getTestUsername () { return TESTER_USERNAME; }

    /**
     * These getters return the fixed account details. A subclass may override them to test against
     * a different account and card set.
     */
    protected String getTestPassword () { return TESTER_PASSWORD; }
    
    protected long getTestCredits () { return TESTER_CREDITS; }
    
    protected List<CardData> getTestOwnedCardData ()
    {
        return TESTER_OWNED_CARDS;
    }
    
    protected List<CardData> getTestOfferedCardData ()
    {
        return TESTER_OFFERED_CARDS;
    }
    
    protected long getTestBuySellID ()
    {
        return TESTER_BUY_SELL_ID;
    }
    
    protected long getTestBuySellBadID ()
    {
        return TESTER_BUY_SELL_BAD_ID;
    }

    //****************** SHARED HELPER METHODS ********************
    
    
    /**
     * Tests a client method that returns a list of cards, checking that the list is sorted and holds
     * exactly the expected cards.
     *
     * @throws BaseTester.FailedTestException
     */
    protected boolean testGetCardsMethod (String methodName, List<CardData> expected)throws FailedTestException
    {
        CodeTester ct = new CodeTester ();
        ct.setTimeout (TIMEOUT);
        Object client = null;
        // The idealizer rewrites the raw List type so the logged code reads as List<Card> in
        // failure messages.
        ct.setLogIdealizer (log -> log.replaceAll ("List ", "List<Card> "));

        try
        {
            client = ct.construct (getHollomonClientClass (), getServer (), getPort ());
            ct.call (null, client, "login", getTestUsername (), getTestPassword ());
            // Only construction and login remain in the recorded log. The getter call and the card
            // conversions that follow are left out of it.
            ct.setIsRecording (false);

            Object cards = ct.call (null, client, methodName);
            cardDataToCards (ct, expected);
            assertIsSortedCardList (ct, cards, expected);
            ct.call (null, client, "close");
            return true;
        }
        catch (FailedTestException e)
        {
            // The client is closed before rethrowing, so the socket is not left open, and the
            // original failure is still the one reported.
            silentCloseClient (ct, client);
            throw e;
        }
    }

    /**
     * Checks that the provided object is a list of Cards AND that it sorted and contains exactly the cards in the
     * expected list.
     * 
     * @param ct the codetester instance used for calculations
     * @param list the object expected to be a list of cards
     * @param expectedData the cards that we expect to find when looking through the list
     * @throws FailedTestException
     */
    protected void assertIsSortedCardList (CodeTester ct, Object list, List<CardData> expectedData)
                                                                                                   throws FailedTestException
    {
        // Null is checked first because the type-check message below calls list.getClass(), which
        // cannot be done on null.
        if (null == list)
        {
            ct.fail ("After\n\n" + ":LOG:\n" + "expected :LASTCALL: not to return null.", list);
        }
        if (!(list instanceof List))
        {
            ct.fail ("After\n\n" + ":LOG:\n"
                    + "expected :LASTCALL: to return a List<Card> but got a " + list.getClass ().getSimpleName ());
        }

        String lastCall = ct.expand (":LASTCALL:");
        List<Object> expectedCards = cardDataToCards (ct, expectedData);
        List<?> asList = (List<?>) list;
        // Each adjacent pair is compared once. An empty or one-element list has no pairs (for size
        // 0 the bound is -1), so it always passes the order check.
        for (int i = 0; i < asList.size () - 1; ++i)
        {
            Object c1 = asList.get (i);
            Object c2 = asList.get (i + 1);
            Object cmp = ct.call (null, c1, "compareTo", c2);

            //Sanity check the result of compareTo since we might use the return value
            if (!(cmp instanceof Integer))
            {
                ct.fail ("Calling compareTo on the objects in the list returned by login did not return an integer, "
                        + "instead it returned " + cmp.getClass ().getSimpleName ());
            }

            // This fails only when cmp > 0, meaning the earlier card sorts after the later one.
            // Neighbours that compare as 0 are accepted, so the required order is non-decreasing
            // rather than strictly increasing.
            if (ZERO.compareTo ((Integer) cmp) < 0) //cmp > 0
            {
                ct.fail ("The list returned by " + lastCall + " after\n\n" + ":LOG:\n"
                        + "was not in order.\n\nThe list is:\n\n" + sortedListToString (asList));
            }

        }

        //The expected cards are distinct, so equal sizes plus every expected card being present
        //(checked below) means both lists hold the same cards
        if (asList.size () != expectedCards.size ())
        {
            ct.fail ("After\n\n" + ":LOG:\n" + " expected the list returned by " + lastCall + " to contain "
                    + unsortedListToString (expectedCards) + ".\n\nThe returned list was:\n\n"
                    + sortedListToString (asList));
        }

        for (Object card : expectedCards)
        {
            // contains relies on the Card class's equals. An equals that never matches fails here
            // even when the ids, names and ranks all agree.
            if (!asList.contains (card))
            {
                ct.fail ("After\n\n" + ":LOG:\n" + "expected the list returned by " + lastCall + " to contain "
                        + unsortedListToString (expectedCards) + ".\n\nThe returned list was:\n\n"
                        + sortedListToString (asList)
                        + "\nThe equality check relies on your equals method in the Card class. "
                        + "It is worth double checking that your equals is correct.");
            }
        }
    }
    
    /**
     * Attempts to close a HollomonClient. Does not rethrow any errors that may occur.
     */
    protected void silentCloseClient (CodeTester ct, Object client)
    {
        try
        {
            // A null client means construction itself failed, so there is nothing to close. A
            // failure while closing is dropped so it cannot hide the failure being rethrown.
            if (null != client)
                ct.call (null, client, "close");
        }
        catch (FailedTestException e) {}
    }
    
    /**
     * Creates a HollomonClient, logs in with the given credentials, closes the client and returns the
     * result of the login call.
     */
    protected Object doSimpleLogin (CodeTester ct, String username, String password) throws FailedTestException
    {
        Object client = null;
        try
        {
            client = ct.construct (getHollomonClientClass (), getServer (), getPort ());
            // The login result is kept and only returned after close. Each call opens its own
            // client, so every login starts on a fresh connection.
            Object res = ct.call (null, client, "login", username, password);
            ct.call (null, client, "close");
            return res;
        }
        catch (FailedTestException e)
        {
            silentCloseClient (ct, client);
            throw e;
        }
    }

    /**
     * Converts card data to a mutable list of card objects which can be used to test equality.
     * @param ct the instance of CodeTester used for computations
     * @param expected the list of cards to be converted to "actual" cards
     * @return the "actual" cards in the given order
     * @throws FailedTestException if the conversion fails
     */
    protected List<Object> cardDataToCards (CodeTester ct, List<CardData> expected) throws FailedTestException
    {
        // A new list is built on every call, so callers may change it without affecting later
        // conversions.
        List<Object> cards = new LinkedList<> ();
        for (CardData data : expected)
        {
            cards.add (cardDataToCard (ct, data));
        }
        return cards;
    }
    
    /**
     * Converts card data to a card object which can be used to test equality.
     * @param ct the instance of CodeTester used for computations
     * @param data the card data to be converted to an "actual" card
     * @return the "actual" card
     * @throws FailedTestException if the conversion fails
     */
    protected Object cardDataToCard (CodeTester ct, CardData data) throws FailedTestException
    {
        // Rank.valueOf is case-sensitive and needs the exact constant name. The Card is built from
        // (id, name, rank) in that order.
        Class<?> rankEnum = ct.loadClass (getRankEnum ());
        Object rank = ct.callStatic (null, rankEnum, "valueOf", data.getRank ());
        return ct.construct (getCardClass (), data.getID (), data.getName (), rank);
    }

    /**
     * Formats a list one element per line with nothing else.
     *
     * @param list
     */
    private String sortedListToString (List<?> list)
    {
        StringBuilder sb = new StringBuilder ();
        for (Object o : list)
        {
            // Each element is printed on its own line, in the list's own order, so an order
            // failure can be seen directly.
            sb.append (o.toString () + "\n");
        }
        return sb.toString ();
    }
    /**
     * Formats a list into the set description.
     */
    private String unsortedListToString (List<?> list)
    {
        // For cards A and B this gives "{ (A) (B) }".
        StringBuilder sb = new StringBuilder ("{ ");
        for (Object o : list)
        {
            sb.append ("(" + o.toString () + ") ");
        }
        sb.append ("}");
        return sb.toString ();
    }

}
