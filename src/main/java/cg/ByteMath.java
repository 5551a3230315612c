package cg;

/** Small arithmetic helpers; character indices are of the project's own choosing (below 16). */
public final class ByteMath {
    private ByteMath() {
    }

    /** a * b * c modulo d. */
    public static int combine(int a, int b, int c, int d) {
        return a * b * c % d;
    }

    /** acc + n / x^p. */
    public static double accumulate(double x, double p, double n, double acc) {
        return acc + n / Math.pow(x, p);
    }

    /** |a - b| / a * c / d. */
    public static double deviation(double a, double b, double c, double d) {
        return Math.abs(a - b) / a * c / d;
    }

    public static int charIndex(int a, int b, int c) {
        return (a + b + c) & 0x0F;
    }

    public static int shiftedCharIndex(int a, int b, int c) {
        return (a + b + c + 1) & 0x0F;
    }
}
