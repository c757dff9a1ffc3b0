package app.coroutines;

/**
 * A context of one element, found under its key.
 */
public interface ContextElement extends CoroutineContext {
    ContextKey getKey();
}
