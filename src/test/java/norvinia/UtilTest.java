/*
 * Checks that Util.readNumberFromStdIn throws, rather than blocking, once a replaced standard
 * input holding just "12" runs out.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void readingANumberStopsWhereTheInputEnds() {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("12".getBytes()));
        try {
            // The preemptive timeout fails the test after five seconds if the read blocks or loops
            // instead of throwing.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(RuntimeException.class, () -> Util.readNumberFromStdIn("Number: ")));
        } finally {
            System.setIn(in);
        }
    }
}
