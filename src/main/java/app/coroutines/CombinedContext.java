/*
 * Stores a coroutine context as a chain of cells, each holding one element and the older context
 * to its left, with a single element at the far end.
 */
package app.coroutines;

import kotlin.jvm.functions.Function2;

/**
 * A context of element added to left; left is never empty.
 */
public final class CombinedContext implements CoroutineContext {
    public final ContextElement element;
    public final CoroutineContext left;

    public CombinedContext(ContextElement element, CoroutineContext left) {
        this.element = element;
        this.left = left;
    }

    @Override
    public final ContextElement get(ContextKey key) {
        // The newest element is checked first, then the lookup recurses leftward until a bare
        // element answers.
        ContextElement found = this.element.get(key);
        return found != null ? found : this.left.get(key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return ContextDefaults.plus(this, context);
    }

    @Override
    public final CoroutineContext minusKey(ContextKey key) {
        // A key appears only once, so a match here just drops this cell. An untouched left returns
        // this same instance, and a left reduced to empty leaves the bare element, so no cell ever
        // wraps an empty context.
        if (this.element.get(key) != null) {
            return this.left;
        }
        CoroutineContext left = this.left.minusKey(key);
        if (left == this.left) {
            return this;
        }
        return left == EmptyContext.EMPTY ? this.element : new CombinedContext(this.element, left);
    }

    /**
     * Folds left first, so elements are visited in the order they were added.
     */
    @Override
    public final Object fold(Object initial, Function2 operation) {
        return operation.invoke(this.left.fold(initial, operation), this.element);
    }

    @Override
    public final String toString() {
        return "[" + fold("", ContextFold.joinString) + "]";
    }
}
