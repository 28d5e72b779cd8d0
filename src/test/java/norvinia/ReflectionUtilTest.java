/*
 * Tests two ReflectionUtil calls: creating an instance checked against an interface, and printing
 * a class tree.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ReflectionUtilTest {

    /**
     * Task lets PrintingTask implement Runnable only through a sub-interface.
     */
    public interface Task extends Runnable {
    }

    public static class PrintingTask implements Task {
        long[] values = { 1, 2 };

        @Override
        public void run() {
        }
    }

    @Test
    void aClassImplementingASubInterfaceIsCreated() {
        assertTrue(ReflectionUtil.createInstanceImplementingInterface(PrintingTask.class, Runnable.class) instanceof PrintingTask);
    }

    @Test
    void theClassTreeShowsArraysOfPrimitives() {
        // System.out is swapped to capture what printClassTree prints, and restored in finally
        // even if it throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            ReflectionUtil.printClassTree(new PrintingTask());
        } finally {
            System.setOut(out);
        }
        // A long array field must show its name, element type, length and values, such as "values
        // (long [2]) = [1, 2]".
        assertTrue(printed.toString().contains("values (long [2]) = [1, 2]"), printed.toString());
    }
}
