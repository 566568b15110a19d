/**
 * Holds one card's id, name, rank and settable price. Equality uses id, name and rank but not
 * price, and hashing uses id and name. Ordering sorts by name, then by numeric id when names are
 * equal. toString prints the four fields separated by spaces.
 */
public class Card implements Comparable<Card> {
    private final long id;
    private final String name;
    private final Rank rank;
    private long price;

    public Card(long id, String name, Rank rank) {
        this.id = id;
        this.name = name;
        this.rank = rank;
    }

    public long getId() {
        return id;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Card)) return false;
        Card c = (Card) o;
        return id == c.id && name.equals(c.name) && rank == c.rank;
    }

    public int hashCode() {
        return (int) id * 31 + name.hashCode();
    }

    public int compareTo(Card c) {
        int byName = name.compareTo(c.name);
        return byName != 0 ? byName : Long.compare(id, c.id);
    }

    public String toString() {
        return id + " " + name + " " + rank + " " + price;
    }
}
