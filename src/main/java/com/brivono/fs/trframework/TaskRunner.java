package com.brivono.fs.trframework;

/**
 * Runs a Task on its own thread.
 */
public final class TaskRunner {

    private TaskRunner() {
    }

    public static void start(Task task) {
        if (task == null) return;
        new Thread(task::execute).start();
    }
}
