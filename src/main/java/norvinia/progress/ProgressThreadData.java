/*
 * Tracks progress per thread: a static registry maps each thread to one ProgressThreadData holding
 * an ordered list of ProgressState objects, progress listeners and an arbitrary data object. While
 * a thread has any open state, a MyTimer listener increments every state's notify counter. When
 * createProgressState or disposeProgressState is called on that thread, it checks whether any
 * counter has reached updateInterval; if so, it rebuilds a nested description string, fires the
 * ProgressActionListeners and resets all counters. Notification therefore runs on the working
 * thread's own calls, never from the timer itself. Threads without a registry entry get null
 * states, and nothing is tracked for them.
 */
package norvinia.progress;

import norvinia.MyTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

public class ProgressThreadData {
    /**
     * Count a state's notify counter must reach before listeners are told; static, so it applies
     * to every thread.
     */
    public static int updateInterval = 10;

    /**
     * Searched linearly by thread identity under its own lock; this class only adds entries, so a
     * thread's data persists once created.
     */
    private static ArrayList<ProgressThreadData> progressThreadDataList = new ArrayList<ProgressThreadData>();

    private Thread thread;
    private ArrayList<ProgressActionListener> progressActionListeners;
    private ArrayList<ProgressState> progressStates;
    private Object data;
    private ActionListener timerActionListener;
    private String progressStateString;

    public static void addProgressActionListenerForCurrentThread(ProgressActionListener progressActionListener) {
        findProgressThreadData(true).addProgressActionListener(progressActionListener);
    }

    public static void addProgressActionListener(Thread thread, ProgressActionListener progressActionListener) {
        findProgressThreadData(thread, true).addProgressActionListener(progressActionListener);
    }

    /**
     * Returns null when the current thread has no registry entry, so callers must tolerate a null
     * state; a pending notification is checked before the new state is added.
     */
    public static ProgressState createProgressState() {
        ProgressThreadData progressThreadData = findProgressThreadData(false);
        if (progressThreadData == null) {
            return null;
        }
        progressThreadData.checkIfThereShouldBeNotified();
        return progressThreadData.createProgressStateLocal();
    }

    /**
     * Ignores a null state or a thread without data; after removal the remaining states are
     * checked so a due update is still delivered.
     */
    public static void disposeProgressState(ProgressState progressState) {
        if (progressState == null) {
            return;
        }
        ProgressThreadData progressThreadData = findProgressThreadData(false);
        if (progressThreadData == null) {
            return;
        }
        progressThreadData.disposeProgressStateLocal(progressState);
        progressThreadData.checkIfThereShouldBeNotified();
    }

    /**
     * Iterates a copy because disposeProgressStateLocal removes from the live list; unlike
     * disposeProgressState, it does not check for a pending notification.
     */
    public static void removeAllProgressStates() {
        ProgressThreadData progressThreadData = findProgressThreadData(false);
        if (progressThreadData == null) {
            return;
        }
        if (progressThreadData.progressStates == null) {
            return;
        }
        for (ProgressState progressState : new ArrayList<ProgressState>(progressThreadData.progressStates)) {
            progressThreadData.disposeProgressStateLocal(progressState);
        }
    }

    public static ProgressThreadData getCurrentProgressThreadData() {
        return findProgressThreadData(true);
    }

    public static ProgressThreadData getProgressThreadData(Thread thread) {
        return findProgressThreadData(thread, true);
    }

    private static ProgressThreadData findProgressThreadData(boolean load) {
        return findProgressThreadData(Thread.currentThread(), load);
    }

    /**
     * Compares Thread objects by identity; with load true, a missing entry is created and added
     * under the same lock, so two callers cannot register two entries for one thread.
     */
    private static ProgressThreadData findProgressThreadData(Thread thread, boolean load) {
        synchronized (progressThreadDataList) {
            for (ProgressThreadData progressThreadData : progressThreadDataList) {
                if (progressThreadData.thread == thread) {
                    return progressThreadData;
                }
            }
            if (!load) {
                return null;
            }
            ProgressThreadData progressThreadData1 = new ProgressThreadData(thread);
            progressThreadDataList.add(progressThreadData1);
            return progressThreadData1;
        }
    }

    /**
     * Only detaches timer listeners from MyTimer; registry entries and their states stay in place.
     */
    public static void dispose() {
        synchronized (progressThreadDataList) {
            for (ProgressThreadData progressThreadData : progressThreadDataList) {
                if (progressThreadData.timerActionListener != null) {
                    MyTimer.removeActionListener(progressThreadData.timerActionListener);
                }
            }
        }
    }

    public ProgressThreadData(Thread thread) {
        this.thread = thread;
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * The timer listener is built once per instance but registered with MyTimer each time the list
     * goes from empty to non-empty, matching disposeProgressStateLocal, which unregisters it when
     * the list empties.
     */
    public ProgressState createProgressStateLocal() {
        if (progressStates == null) {
            progressStates = new ArrayList<ProgressState>();
        }
        ProgressState progressState;
        synchronized (progressStates) {
            if (progressStates.size() == 0) {
                if (timerActionListener == null) {
                    timerActionListener = new ActionListener() {
                        // Runs on the timer's side and takes the same list lock used for adding
                        // and removing states.
                        public void actionPerformed(ActionEvent e) {
                            synchronized (progressStates) {
                                for (ProgressState ps : progressStates) {
                                    ps.incNotifyCounter();
                                }
                            }
                        }
                    };
                }
                MyTimer.addActionListener(1, timerActionListener);
            }
            progressState = new ProgressState(this);
            progressStates.add(progressState);
        }
        return progressState;
    }

    /**
     * One state at or above updateInterval is enough to notify; afterwards every state's counter
     * is reset, so the next update waits for another full interval.
     */
    public void checkIfThereShouldBeNotified() {
        if (progressStates == null) {
            return;
        }
        boolean shouldNotify = false;
        synchronized (progressStates) {
            for (ProgressState progressState : progressStates) {
                if (progressState.getNotifyCounter() >= updateInterval) {
                    shouldNotify = true;
                    break;
                }
            }
        }
        if (shouldNotify) {
            // Computed before firing so listeners that call getProgressStateString see the new
            // value.
            progressStateString = calculateProgressStateString();
            fireProgressActionListener();
            synchronized (progressStates) {
                for (ProgressState progressState : progressStates) {
                    progressState.resetNotifyCounter();
                }
            }
        }
    }

    public void disposeProgressStateLocal(ProgressState progressState) {
        if (progressStates == null) {
            return;
        }
        synchronized (progressStates) {
            progressStates.remove(progressState);
            if (progressStates.size() == 0) {
                MyTimer.removeActionListener(timerActionListener);
            }
        }
    }

    public String getProgressStateString() {
        return progressStateString;
    }

    private String calculateProgressStateString() {
        if (progressStates == null) {
            return "";
        }
        synchronized (progressStates) {
            // Walks a copy so the recursion below sees a fixed snapshot of the states.
            Iterator<ProgressState> itr = new ArrayList<ProgressState>(progressStates).iterator();
            if (!itr.hasNext()) {
                return "";
            }
            String returnStr = progressStatesToString(itr);
            if (returnStr.length() == 0) {
                System.out.println("asd");
            }
            return returnStr;
        }
    }

    /**
     * Walks the states in creation order, wrapping each following one in parentheses and stopping
     * at the first whose counter is below updateInterval. With updateInterval 10 and counters 12,
     * 10, 3, the result is A (B), where A and B are the first two states' toString values; if the
     * first counter were 3, the result is empty.
     */
    private String progressStatesToString(Iterator<ProgressState> itr) {
        ProgressState progressState = itr.next();
        if (progressState.getNotifyCounter() < updateInterval) {
            return "";
        }
        String returnStr = progressState.toString();
        if (itr.hasNext()) {
            String str = progressStatesToString(itr);
            if (str.length() > 0) {
                returnStr += " (" + str + ")";
            }
        }
        return returnStr;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * The list is created on first use.
     */
    public void addProgressActionListener(ProgressActionListener progressActionListener) {
        if (progressActionListeners == null) {
            progressActionListeners = new ArrayList<ProgressActionListener>();
        }
        progressActionListeners.add(progressActionListener);
    }

    /**
     * The list returns to null when emptied, which fireProgressActionListener treats as having no
     * listeners.
     */
    public void removeProgressActionListener(ProgressActionListener progressActionListener) {
        if (progressActionListeners == null) {
            return;
        }
        progressActionListeners.remove(progressActionListener);
        if (progressActionListeners.size() == 0) {
            progressActionListeners = null;
        }
    }

    public void fireProgressActionListener() {
        if (progressActionListeners == null) {
            return;
        }
        // Listeners are called on a copy of the list, so a listener that adds or removes listeners
        // during its callback does not disturb this loop.
        ArrayList<ProgressActionListener> tmpList = new ArrayList<ProgressActionListener>();
        synchronized (progressActionListeners) {
            tmpList.addAll(progressActionListeners);
        }
        ProgressAction progressAction = new ProgressAction(this);
        for (int i = 0; i < tmpList.size(); i++) {
            ProgressActionListener progressActionListener = tmpList.get(i);
            progressActionListener.progressChanged(progressAction);
        }
    }
}
