/*
 * Thread base with a volatile stop flag: requestStop sets it, isStopRequested reads it.
 */
package unnamed;

public abstract class StoppableThread
extends Thread {
    private volatile boolean stopRequested;

    public void requestStop() {
        this.stopRequested = true;
    }

    public final boolean isStopRequested() {
        return this.stopRequested;
    }
}
