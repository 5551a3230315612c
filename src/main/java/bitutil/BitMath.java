package bitutil;

/** Small arithmetic helper. */
public final class BitMath {
    private BitMath() {
    }

    /** a * b * c modulo d. */
    public static int mixTerms(int a, int b, int c, int d) {
        return a * b * c % d;
    }
}
