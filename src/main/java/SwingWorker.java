/**
 * Runs construct() on a thread of its own; get() waits for the value it returns.
 */
public abstract class SwingWorker {

    private Object value;
    private Thread thread;

    /**
     * The work done in the background. What it returns is the worker's value.
     */
    public abstract Object construct();

    /**
     * Called by the owner once the work is started. Does nothing unless a subclass overrides it.
     */
    public void finished() {
    }

    public void start() {
        thread = new Thread(new Runnable() {

            public void run() {
                value = construct();
            }
        });
        thread.start();
    }

    /**
     * Waits until construct() has returned and gives its value.
     */
    public Object get() {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return value;
    }
}
