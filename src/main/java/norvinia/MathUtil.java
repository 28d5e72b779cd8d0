/*
 * Small numeric helpers: random numbers from an optional shared generator, digit counting in a
 * base, and angle and distance math on integer coordinates. setSeed and randomize install the
 * shared Random that randomNumber and randomString draw from; until one of them is called,
 * randomNumber falls back to Math.random. degreesToRadians and radiansToDegrees form a matched
 * pair that mirrors the angle, mapping 0 degrees to 2π.
 */
package norvinia;

import java.util.Random;

public class MathUtil {

    /**
     * null until setSeed or randomize is called; one instance serves every caller.
     */
    private static Random random;

    /**
     * Reseeding an existing generator restarts its sequence, so the same seed reproduces the same
     * randomNumber results.
     */
    public static void setSeed(long seed) {
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
    }

    /**
     * Fjerner en definert til med setSeed().
     */
    public static void randomize() {
        random = new Random();
    }    
    
    public static int randomNumber(int range) {
        double nextDouble;
        if (random == null) {
            nextDouble = Math.random();
        } else {
            nextDouble = random.nextDouble();
        }
        // Returns 0 to range-1: nextDouble is below 1, so range 6 with 0.99 gives 5. Range 0 fails
        // with an ArithmeticException from the modulo.
        return ((int) (nextDouble * range)) % range;
    }
    
    public static String randomString(int length, String symbols) {
        if (length <= 0) {
            throw new RuntimeException("length <= 0  " + length);
        }
        if (symbols == null) {
            throw new RuntimeException("symbols == null");
        }
        // Rules enforced: length at least 1, symbols non-null with at least two characters. Each
        // output character is drawn independently.
        if (symbols.length() < 2) {
            throw new RuntimeException("symbols.length() < 2 \"" + symbols + "\"");
        }

        StringBuilder back = new StringBuilder();

        for (int i = 0; i < length; i++) {
            back.append(symbols.charAt(randomNumber(symbols.length())));
        }

        return back.toString();
    }

    public static int log10(long value) {
        return logN(value, 10);
    }

    public static int log2(long value) {
        return logN(value, 2);
    }

    /**
     * Counts how many divisions by base it takes to reach zero, which is the number of digits:
     * 1000 in base 10 gives 4, 999 gives 3, and 0 or a negative value gives 0.
     */
    public static int logN(long value, long base) {
        int n;

        for (n = 0; value > 0; n++) {
            value = value / base;
        }

        return n;
    }

    /**
     * Starts from atan(y/x) and corrects it by quadrant: (-1, 1) gives -π/4 + π = 3π/4, (-2, 0)
     * gives π, (0, -3) gives 1.5π and (0, 0) gives 0.5π; (1, -1) keeps the negative value -π/4.
     */
    public static double xyToAngle(int x, int y) {
        double angle = 0;
        if (x != 0) {
            angle = Math.atan((double) y / x);
        }

        if (angle < 0) {
            if (signum(x) < 0 && signum(y) > 0) {
                angle += Math.PI;
            } else if (signum(x) > 0 && signum(y) < 0) {
                // Angle is already correct
            } else {
                throw new RuntimeException("v < 0, diffX: " + x + ", diffY: " + y);
            }
        } else if (angle > 0) {
            if (signum(x) > 0 && signum(y) > 0) { 
                // Angle is already correct
            } else if (signum(x) < 0 && signum(y) < 0) {
                angle += Math.PI;
            } else {
                throw new RuntimeException("v > 0, diffX: " + x + ", diffY: " + y);
            }
        } else if (angle == 0) {
            if (signum(x) == 0) {
                if (signum(y) < 0) {
                    angle += 1.5 * Math.PI;
                } else {
                    angle += 0.5 * Math.PI;
                }
            } else if (signum(x) < 0) {
                angle += Math.PI;
            }
        }

        return angle;
    }

    public static int signum(long i) {
        if (i > 0) {
            return 1;
        } else if (i < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    public static double xyToLength(int x, int y) {
        return Math.sqrt(x * x + y * y);
    }

    public static double xyDiffToLength(int x1, int y1, int x2, int y2) {
        int xDiff = Math.abs(x1 - x2);
        int yDiff = Math.abs(y1 - y2);
        return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    public static double degreesToRadians(double degrees) {
        // 0 degrees maps to 2π and 90 degrees to 1.5π. radiansToDegrees turns 1.5π back into 90,
        // and its +360 and % 360 keep 2π at 0 rather than 360.
        return 2.0 * Math.PI - (degrees * 2.0 * Math.PI / 360.0);
    }

    public static double radiansToDegrees(double radians) {
        return (360.0 * (2.0 * Math.PI - radians) / (2.0 * Math.PI) + 360.0) % 360.0;
    }
}
