/*
 * Shared implementations that let a single element act as a one-element context, plus the generic
 * plus operation.
 */
package app.coroutines;

/**
 * The context operations that a single element shares.
 */
public final class ContextDefaults {
    public static ContextElement get(ContextElement element, ContextKey key) {
        return key.equals(element.getKey()) ? element : null;
    }

    public static CoroutineContext minusKey(ContextElement element, ContextKey key) {
        return key.equals(element.getKey()) ? EmptyContext.EMPTY : element;
    }

    public static CoroutineContext plus(CoroutineContext context, CoroutineContext other) {
        // Folds each of other's elements onto context through combineContexts; an empty other
        // returns context itself.
        return other == EmptyContext.EMPTY ? context : (CoroutineContext) other.fold(context, ContextFold.combineContexts);
    }
}
