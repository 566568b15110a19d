/*
 * Provides shared setup, fixed test-account data and assertions for reflective tests of a card
 * client, driven through CodeTester. It holds the server address and the names of the classes
 * under test, and the longer constructor can replace all of them. Subclass tests construct the
 * client, call login, run checks and call close; on a FailedTestException, silentCloseClient
 * closes the client and the exception is rethrown. Expected cards are described as CardData and
 * turned into real instances of the tested Card class, so every comparison goes through that
 * class's own equals and compareTo.
 */
package uk.ac.pelmemex.cs.cs1812.assignment2;

import java.util.LinkedList;
import java.util.List;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;

/**
 * Base class for testing Assignment 2.
 */
public class Assignment2BaseTester extends BaseTester {

    /**
     * Timeout passed to setTimeout by every test here that talks to the server.
     */
    protected final static int TIMEOUT = 10;

    public static final String TESTER_USERNAME = "exampleuser";
    public static final String TESTER_PASSWORD = "PASSWORD_PLACEHOLDER";
    /**
     * Value that getCredits must return for the test account, checked as a boxed Long.
     */
    private static final long TESTER_CREDITS = 2345;

    /**
     * Holds the expected fields of one card. The price is carried here, but cardDataToCard passes
     * only the id, name and rank to the tested Card constructor.
     */
    public static class CardData {

        private long id;
        private String name;
        private String rank;
        private int price;

        public CardData(final long id, final String name,
                final String rank, final int price) {
            this.id = id;
            this.name = name;
            this.rank = rank;
            this.price = price;
        }

        public long getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getRank() {
            return rank;
        }

        public int getPrice() {
            return price;
        }

    }

    /**
     * Cards the test account is expected to own. They are deliberately not in sorted order,
     * because assertIsSortedCardList checks the returned list's own order and only checks these
     * for membership. getTestOwnedCardData returns this same list object, so callers must not
     * modify it.
     */
    private static final List<CardData> TESTER_OWNED_CARDS = new LinkedList<>();

    static {
        TESTER_OWNED_CARDS.add(new CardData(2, "test1", "COMMON", 0));
        TESTER_OWNED_CARDS.add(new CardData(1, "test2", "UNIQUE", 0));
        TESTER_OWNED_CARDS.add(new CardData(3, "atest", "COMMON", 0));
    }

    /**
     * Same ids, names and ranks as the owned cards, with prices 1 to 3. Because price never
     * reaches the constructed Card, it plays no part in the equality checks.
     */
    private static final List<CardData> TESTER_OFFERED_CARDS = new LinkedList<>();

    static {
        TESTER_OFFERED_CARDS.add(new CardData(2, "test1", "COMMON", 1));
        TESTER_OFFERED_CARDS.add(new CardData(1, "test2", "UNIQUE", 2));
        TESTER_OFFERED_CARDS.add(new CardData(3, "atest", "COMMON", 3));
    }

    /**
     * The card id is used for the buy and sell calls that are expected to succeed.
     */
    private static final long TESTER_BUY_SELL_ID = 123;
    /**
     * The card id is used for the buy and sell calls that are expected to fail.
     */
    private static final long TESTER_BUY_SELL_BAD_ID = 0;

    /**
     * Boxed zero, so a boxed compareTo result can be compared without unboxing at each use.
     */
    private static final Integer ZERO = 0;

    private static final String MAIN_CLASS = "";
    private static final String RANK_ENUM = "Rank";
    private static final String CARD_CLASS = "Card";
    private static final String CARD_TEST_CLASS = "CardTest";
    private static final String HOLLOMON_CLIENT_CLASS = "HollomonClient";
    private static final String CARD_INPUT_STREAM_CLASS = "CardInputStream";

    /**
     * Default endpoint; the long constructor replaces it.
     */
    private String server = "cardserver.example";
    private int port = 1812;

    private String rankEnum = RANK_ENUM;
    private String cardClass = CARD_CLASS;
    private String cardTestClass = CARD_TEST_CLASS;
    private String hollomonClientClass = HOLLOMON_CLIENT_CLASS;
    private String cardInputStreamClass = CARD_INPUT_STREAM_CLASS;

    public Assignment2BaseTester(Config config) {
        super(MAIN_CLASS, config);
    }

    /**
     * this(config) runs first, so the field initializers set the defaults, and every one of them
     * is then overwritten with the given values.
     */
    public Assignment2BaseTester(String server, int port, String rankEnum,
            String cardClass, String cardTestClass, String hollomonClientClass,
            String cardInputStreamClass, Config config) {
        this(config);
        this.server = server;
        this.port = port;
        this.rankEnum = rankEnum;
        this.cardClass = cardClass;
        this.cardTestClass = cardTestClass;
        this.hollomonClientClass = hollomonClientClass;
        this.cardInputStreamClass = cardInputStreamClass;
    }

    protected String getServer() {
        return server;
    }

    protected int getPort() {
        return port;
    }

    protected String getRankEnum() {
        return rankEnum;
    }

    protected String getCardClass() {
        return cardClass;
    }

    protected String getCardTestClass() {
        return cardTestClass;
    }

    protected String getHollomonClientClass() {
        return hollomonClientClass;
    }

    protected String getCardInputStreamClass() {
        return cardInputStreamClass;
    }

    protected String getTestUsername() {
        return TESTER_USERNAME;
    }

    protected String getTestPassword() {
        return TESTER_PASSWORD;
    }

    protected long getTestCredits() {
        return TESTER_CREDITS;
    }

    protected List<CardData> getTestOwnedCardData() {
        return TESTER_OWNED_CARDS;
    }

    protected List<CardData> getTestOfferedCardData() {
        return TESTER_OFFERED_CARDS;
    }

    protected long getTestBuySellID() {
        return TESTER_BUY_SELL_ID;
    }

    protected long getTestBuySellBadID() {
        return TESTER_BUY_SELL_BAD_ID;
    }

    /**
     * Shared body for the list-returning client methods. It logs in, calls the named no-argument
     * method and checks the result as a sorted list equal in content to expected. The client is
     * closed on both success and failure.
     */
    protected boolean testGetCardsMethod(final String methodName,
            final List<CardData> expected) throws FailedTestException {

        final CodeTester ct = new CodeTester();
        ct.setTimeout(TIMEOUT);

        Object client = null;

        // Rewrites the raw type name in logged text. For example, "List cards" is shown as
        // "List<Card> cards" in failure messages.
        ct.setLogIdealizer(log -> log.replaceAll("List ", "List<Card> "));

        try {

            client = ct.construct(getHollomonClientClass(),
                    getServer(), getPort());
            ct.call(null, client, "login",
                    getTestUsername(), getTestPassword());

            // Recording is switched off only after constructing the client and logging in, so
            // those two steps are what the log shows.
            ct.setIsRecording(false);

            final Object cards = ct.call(null, client, methodName);

            cardDataToCards(ct, expected);

            assertIsSortedCardList(ct, cards, expected);

            ct.call(null, client, "close");

            return true;

        } catch (FailedTestException e) {
            silentCloseClient(ct, client);
            throw e;
        }
    }

    /**
     * Checks, in this order, that list is non-null, is a java.util.List, is non-decreasing by the
     * elements' own compareTo, has the same size as expectedData and contains every expected card
     * by equals. Each check fails through ct.fail with a message built from the recorded log.
     */
    protected void assertIsSortedCardList(final CodeTester ct,
            final Object list, final List<CardData> expectedData)
            throws FailedTestException {

        if (null == list) {
            ct.fail("After\n\n:LOG:"
                    + "\nexpected :LASTCALL:"
                    + " not to return null.", list);
        }

        if (!(list instanceof List)) {
            ct.fail("After\n\n:LOG:"
                    + "\nexpected :LASTCALL:"
                    + " to return a List<Card> but got a "
                    + list.getClass().getSimpleName());
        }

        final String lastCall = ct.expand(":LASTCALL:");

        final List<Object> expectedCards = cardDataToCards(ct, expectedData);
        final List<?> asList = (List<?>) list;

        // Compares each adjacent pair. The bound size() - 1 makes the loop run zero times for
        // empty and one-element lists, so those always pass the order check.
        for (int i = 0; i < asList.size() - 1; ++i) {

            final Object c1 = asList.get(i);
            final Object c2 = asList.get(i + 1);

            final Object cmp = ct.call(null, c1, "compareTo", c2);

            if (!(cmp instanceof Integer)) {
                ct.fail("Calling compareTo on the objects "
                        + "in the list returned by login did not return "
                        + "an integer, instead it returned "
                        + cmp.getClass().getSimpleName());
            }

            // Fails only when 0 < cmp, meaning an element is greater than its successor. For
            // example, cmp = 3 gives 0.compareTo(3) = -1, which fails, while cmp = 0 passes, so
            // equal neighbours are allowed.
            if (ZERO.compareTo((Integer) cmp) < 0) {
                ct.fail("The list returned by " + lastCall
                        + " after\n\n:LOG:"
                        + "\nwas not in order.\n\nThe list is:\n\n"
                        + sortedListToString(asList));
            }

        }

        // Built once and shared by the size and membership failures. lastCall is expanded
        // beforehand and captured as plain text.
        final String baseFail = "After\n\n:LOG:"
                + "\n expected the list returned by " + lastCall
                + " to contain " + unsortedListToString(expectedCards)
                + ".\n\nThe returned list was:\n\n"
                + sortedListToString(asList);

        // Equal size together with every expected card being present is what counts as matching
        // content. The order of expectedData is irrelevant.
        if (asList.size() != expectedCards.size()) {
            ct.fail(baseFail);
        }

        for (Object card : expectedCards) {
            if (!asList.contains(card)) {
                ct.fail(baseFail
                        + "\nThe tester relies on the equals method "
                        + "in the Card class to check what your "
                        + "list contains. It is worth double checking "
                        + "that you have correctly overridden the method "
                        + "from the superclass (use the @Override "
                        + "annotation) and that you have implemented "
                        + "the method correctly.");
            }
        }

    }

    /**
     * Closes the client, if one was constructed, while discarding any close failure. This lets the
     * caller rethrow the original test failure instead. client is null when construct itself
     * failed.
     */
    protected void silentCloseClient(final CodeTester ct,
            final Object client) {
        try {
            if (client != null) {
                ct.call(null, client, "close");
            }
        } catch (FailedTestException e) {
            // Ignore
        }
    }

    /**
     * Opens a fresh client, logs in once and closes it, returning whatever login returned. A
     * failure in any step closes the client and propagates.
     */
    protected Object doSimpleLogin(final CodeTester ct, final String username,
            final String password) throws FailedTestException {

        Object client = null;

        try {

            client = ct.construct(getHollomonClientClass(),
                    getServer(), getPort());
            final Object res = ct.call(null, client, "login",
                    username, password);
            ct.call(null, client, "close");

            return res;

        } catch (FailedTestException e) {
            silentCloseClient(ct, client);
            throw e;
        }
    }

    /**
     * Converts each CardData in order, so the result lines up index by index with expected.
     */
    protected List<Object> cardDataToCards(final CodeTester ct,
            final List<CardData> expected)
            throws FailedTestException {

        final List<Object> cards = new LinkedList<>();

        for (CardData data : expected) {
            cards.add(cardDataToCard(ct, data));
        }

        return cards;
    }

    protected Object cardDataToCard(final CodeTester ct,
            final CardData data) throws FailedTestException {

        // The Rank enum is loaded by its configured name, and the rank string is mapped to a
        // constant through valueOf. For example, "COMMON" gives the COMMON constant, which is then
        // passed as the third constructor argument.
        final Class<?> rankEnum = ct.loadClass(getRankEnum());
        final Object rank = ct.callStatic(null, rankEnum, "valueOf",
                data.getRank());

        return ct.construct(getCardClass(), data.getID(),
                data.getName(), rank);
    }

    /**
     * One element per line, with String.valueOf, so null elements print as "null".
     */
    private String sortedListToString(final List<?> list) {

        final StringBuilder sb = new StringBuilder();

        for (Object o : list) {
            sb.append(String.valueOf(o) + "\n");
        }

        return sb.toString();
    }

    /**
     * Formats elements inline, for example { (a) (b) }, used to show the expected set in one line.
     */
    private String unsortedListToString(final List<?> list) {

        final StringBuilder sb = new StringBuilder("{ ");

        for (Object o : list) {
            sb.append("(" + String.valueOf(o) + ") ");
        }

        sb.append("}");

        return sb.toString();
    }

}
