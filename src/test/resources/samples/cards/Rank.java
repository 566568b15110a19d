/**
 * Card ranks; CardInputStream reads them by exact constant name.
 */
public enum Rank {
    COMMON, UNCOMMON, RARE, UNIQUE
}
