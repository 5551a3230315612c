package mathutil;

/** Small arithmetic helpers. */
public final class ByteMath {
    private ByteMath() {
    }

    /** a * b * c modulo d. */
    public static int combineTerms(int a, int b, int c, int d) {
        return a * b * c % d;
    }

    public static int mixInts(int a, int b, int c, int d) {
        return combineTerms(a, b, c, d);
    }

    /** acc + n / x^p. */
    public static double addInversePower(double x, double p, double n, double acc) {
        return acc + n / Math.pow(x, p);
    }

    public static double addPowerTerm(double x, double p, double n, double acc) {
        return addInversePower(x, p, n, acc);
    }

    /** |a - b| / a * c / d. */
    public static double deviation(double a, double b, double c, double d) {
        return Math.abs(a - b) / a * c / d;
    }

    public static double relativeDeviation(double a, double b, double c, double d) {
        return deviation(a, b, c, d);
    }
}
