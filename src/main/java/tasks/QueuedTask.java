package tasks;

/**
 * A task waiting in the GATT queue; ActionTask kind 5 starts it once the connection priority is set.
 */
public final class QueuedTask {
    public final Object task;

    public QueuedTask(Object task) {
        this.task = task;
    }
}
