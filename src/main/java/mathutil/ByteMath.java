package mathutil;

/** The helpers of {@link cg.ByteMath}, under the names these callers use. */
public final class ByteMath {
    private ByteMath() {
    }

    public static int combineTerms(int a, int b, int c, int d) {
        return cg.ByteMath.combine(a, b, c, d);
    }

    public static int mixInts(int a, int b, int c, int d) {
        return combineTerms(a, b, c, d);
    }

    public static double addInversePower(double x, double p, double n, double acc) {
        return cg.ByteMath.accumulate(x, p, n, acc);
    }

    public static double addPowerTerm(double x, double p, double n, double acc) {
        return addInversePower(x, p, n, acc);
    }

    public static double deviation(double a, double b, double c, double d) {
        return cg.ByteMath.deviation(a, b, c, d);
    }

    public static double relativeDeviation(double a, double b, double c, double d) {
        return deviation(a, b, c, d);
    }
}
