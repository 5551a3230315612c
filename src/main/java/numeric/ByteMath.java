package numeric;

/** The same helpers as {@link cg.ByteMath}, under the names these callers use. */
public final class ByteMath {
    private ByteMath() {
    }

    public static int combine(int a, int b, int c, int d) {
        return cg.ByteMath.combine(a, b, c, d);
    }

    public static double scale(double x, double p, double n, double acc) {
        return cg.ByteMath.accumulate(x, p, n, acc);
    }

    public static double ratio(double a, double b, double c, double d) {
        return cg.ByteMath.deviation(a, b, c, d);
    }

    public static int charIndex(int a, int b, int c) {
        return cg.ByteMath.charIndex(a, b, c);
    }

    public static int shiftedCharIndex(int a, int b, int c) {
        return cg.ByteMath.shiftedCharIndex(a, b, c);
    }
}
