/*
 * Resumes a suspended computation with a result and exposes its context.
 */
package app.coroutines;

public interface Continuation {
    void resumeWith(Object obj);

    CoroutineContext getContext();
}
