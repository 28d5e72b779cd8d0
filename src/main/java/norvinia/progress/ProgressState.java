package norvinia.progress;

import norvinia.StringUtil;

/**
 * One step of a thread's work: a name and how far it has come, current of maximum.
 * ProgressThreadData's timer counts the notify counter up; a change of the current value lets
 * ProgressThreadData notify its listeners once the counter has reached the update interval.
 */
public class ProgressState {
    private ProgressThreadData progressThreadData;
    private String name;
    private int maximum;
    private int current;
    private boolean useUnits;
    private int notifyCounter;

    public ProgressState(ProgressThreadData progressThreadData) {
        this.progressThreadData = progressThreadData;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /**
     * With units, current and maximum are written as sizes (for example 1.5M).
     */
    public void setUseUnits(boolean useUnits) {
        this.useUnits = useUnits;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
        progressThreadData.checkIfThereShouldBeNotified();
    }

    public void incCurrent() {
        setCurrent(current + 1);
    }

    public void incNotifyCounter() {
        notifyCounter++;
    }

    public int getNotifyCounter() {
        return notifyCounter;
    }

    public void resetNotifyCounter() {
        notifyCounter = 0;
    }

    private String valueToString(int value) {
        return useUnits ? StringUtil.longToStringWithUnit(value) : "" + value;
    }

    @Override
    public String toString() {
        return name + ": " + valueToString(current) + (maximum > 0 ? " of " + valueToString(maximum) : "");
    }
}
