/*
 * Checks that requestToStop ends a MyThread whose doLoop returns at once.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class MyThreadTest {

    @Test
    void aBusyThreadStopsWhenAskedFromAnotherThread() throws Exception {
        MyThread thread = new MyThread() {
            @Override
            protected void doLoop() {
            }
        };
        // As a daemon, a thread that fails to stop cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        Thread.sleep(1000);
        thread.requestToStop();
        // The join is bounded, so a failing test still ends.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
