package y4;

import app.coroutines.ContextElement;
import app.coroutines.ContextFold;
import app.coroutines.ContextKey;
import app.coroutines.CoroutineContext;
import app.coroutines.EmptyContext;

/**
 * The context operations that a single element shares.
 */
public final class b_2 {
    public static ContextElement o(ContextElement element, ContextKey key) {
        return key.equals(element.getKey()) ? element : null;
    }

    public static CoroutineContext u(ContextElement element, ContextKey key) {
        return key.equals(element.getKey()) ? EmptyContext.EMPTY : element;
    }

    public static CoroutineContext x(CoroutineContext context, CoroutineContext other) {
        return other == EmptyContext.EMPTY ? context : (CoroutineContext) other.fold(context, ContextFold.combineContexts);
    }
}
