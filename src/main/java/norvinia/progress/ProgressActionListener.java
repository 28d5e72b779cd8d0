/*
 * Callback receiving progress updates fired by ProgressThreadData.
 */
package norvinia.progress;

public interface ProgressActionListener {
    public void progressChanged(ProgressAction progressAction);
}
