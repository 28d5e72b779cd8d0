/*
 * Base class for a worker thread that runs beforeLoop once, then doLoop repeatedly until a stop
 * flag is set, then afterLoop, and gives each thread a numbered name. Callers stop it by setting
 * the flag through requestToStop and then wait for the thread to end, either without limit or by
 * polling with a timeout. Names are counted per base name in a static map, so two unnamed
 * instances of one class get the class name followed by 1 and 2.
 */
package norvinia;

import norvinia.exception.MyLog;

import java.util.HashMap;

public abstract class MyThread extends Thread {

    /**
     * Next number to hand out for each base name; created on first use and never cleared.
     */
    private static HashMap<String, Integer> threadNames;

    public static final int DEFAULT_TIMEOUT = 5000;

    private volatile boolean requestedToStop;

    public MyThread() {
        setName(calculateNumberName(null));
    }

    public MyThread(String name) {
        this(name, true);
    }

    public MyThread(String name, boolean addNumber) {
        // With addNumber false the name is used as given; otherwise super receives an empty name
        // and the numbered name is set right after.
        super(addNumber ? "" : name);
        if (addNumber) {
            setName(calculateNumberName(name));
        }
    }
    
    private synchronized String calculateNumberName(String s) {
        if (threadNames == null) {
            threadNames = new HashMap<String, Integer>();
        }
        // Anonymous classes have an empty simple name, so the binary name after the last dot, such
        // as Outer$1, is used instead.
        if (s == null || s.length() == 0) {
            s = this.getClass().getSimpleName();
            if (s.length() == 0) {
                s = this.getClass().getName();
                int idx = s.lastIndexOf('.');
                if (idx != -1) {
                    s = s.substring(idx + 1);
                }
            }
        }
        // The first thread with a base name gets 1, and the counter moves on to 2.
        Integer integer = threadNames.get(s);
        if (integer == null) {
            integer = 1;
        }
        String string = s +  " " + integer;
        threadNames.put(s, integer + 1);
        return string;
    }

    @Override
    public void run() {
        beforeLoop();
        // doLoop runs again as long as the flag is unset, so an override must return regularly for
        // a stop request to take effect.
        while (!isRequestedToStop()) {
            doLoop();
        }
        afterLoop();
    }

    protected void beforeLoop() {
    }

    protected void doLoop() {
        throw new RuntimeException("Code error: Implement doLoop() or override run() in the class " + this.getClass().getName());
    }

    protected void afterLoop() {
    }

    public void blockUntilStoppedWithTimeout() {
        blockUntilStoppedWithTimeout(DEFAULT_TIMEOUT);
    }

    public void blockUntilStoppedWithTimeout(int timeout) {
        // The stop flag is set before the self-call check, so a thread calling this on itself
        // still ends its loop. Polling runs every 10 ms for at most timeout/10 rounds, 500 for the
        // default 5000. A progress line is printed at round 40 (400 ms) and every 20 rounds after
        // that. A thread still alive at the end is only logged, not interrupted.
        requestToStop();
        if (Thread.currentThread() == this) {
            throw new RuntimeException("Called on it self!!");
        }
        int i = 0;
        while (i < timeout / 10 && isAlive()) {
            Util.sleep(10);
            i++;
            if (i % 20 == 0 && i > 30) {
                Util.printMessageWithSourceLine("Blocking (" + (i * 10) + "ms. " + getName() + " (" + getClass().getName() + "))");
            }
        }
        if (isAlive()) {
            MyLog.logError("Timeout");
        }
    }
    
    public void blockUntilStopped() {
        // Waits with no limit; if doLoop never returns, neither does this call.
        requestToStop();
        while (isAlive()) {
            Util.sleep(10);
        }
    }
    
    public void requestToStop() {
        setRequestedToStop(true);
    }

    public boolean isRequestedToStop() {
        return requestedToStop;
    }

    public void setRequestedToStop(boolean requestedToStop) {
        this.requestedToStop = requestedToStop;
    }
}
