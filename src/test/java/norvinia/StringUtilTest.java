/*
 * Pins down edge cases of StringUtil: bit strings of a negative number, text that ends in empty
 * lines, and a run of capitals after the first capital.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void bitStringsKeepTheHighestBitAndTheSignBit() {
        assertEquals("10", StringUtil.intToBitString(2));
        // -1 is all ones in two's complement, so every one of the 32 bits is printed.
        assertEquals("1".repeat(32), StringUtil.intToBitString(-1));
    }

    @Test
    void onlyFirstLinesOfTextEndingWithEmptyLines() {
        assertEquals("a\n\n... and 1 more", StringUtil.onlyFirstLinesOf("a\n\n\n", 2));
    }

    @Test
    void underscoreCaseKeepsCapitalsThatFollowCapitals() {
        assertEquals("my_uRL", StringUtil.toUnderscoreCase("myURL"));
    }
}
