package norvinia.progress;

/**
 * The event handed to a ProgressActionListener: the ProgressThreadData whose progress changed.
 */
public class ProgressAction {
    private ProgressThreadData progressThreadData;

    public ProgressAction(ProgressThreadData progressThreadData) {
        this.progressThreadData = progressThreadData;
    }

    public ProgressThreadData getProgressThreadData() {
        return progressThreadData;
    }
}
