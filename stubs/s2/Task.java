// Stand-in for Google Play services' task: its listeners are called once it completes.
package s2;

import java.util.ArrayList;
import java.util.List;

public final class Task {
    private final List<OnCompleteListener> listeners = new ArrayList<>();
    private boolean complete;
    private Object result;

    /** Calls listener once the task completes, at once if it has. */
    public void g(OnCompleteListener listener) {
        synchronized (this) {
            if (!this.complete) {
                this.listeners.add(listener);
                return;
            }
        }
        listener.onComplete(this);
    }

    /** The result; null when the task failed. */
    public synchronized Object getResult() {
        return this.result;
    }

    void complete(Object result) {
        List<OnCompleteListener> waiting;
        synchronized (this) {
            this.result = result;
            this.complete = true;
            waiting = new ArrayList<>(this.listeners);
            this.listeners.clear();
        }
        for (OnCompleteListener listener : waiting) {
            listener.onComplete(this);
        }
    }
}
