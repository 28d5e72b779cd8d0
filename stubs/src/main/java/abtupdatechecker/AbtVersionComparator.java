/*
 * Stand-in for the update checker library (package abtupdatechecker) of the program's maker,
 * which is not part of this project. Only the members that the project calls are here.
 */
package abtupdatechecker;

import java.util.Comparator;

/**
 * Compares version strings such as "2.0.4" and "1.0.25.1625" part by part as numbers; a
 * missing part counts as 0. A version that isn't dot-separated numbers throws a
 * NumberFormatException.
 */
public class AbtVersionComparator implements Comparator<String> {

    @Override
    public int compare(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) {
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }
}
