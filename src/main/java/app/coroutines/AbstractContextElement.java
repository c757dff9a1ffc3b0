/*
 * Base for a coroutine context element that is itself a one-element context. It reports its own
 * key, delegates lookup, removal and combination to ContextDefaults, and folds by applying the
 * operation once to itself.
 */
package app.coroutines;

import kotlin.jvm.functions.Function2;

public abstract class AbstractContextElement implements ContextElement {
    public final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public ContextElement get(ContextKey key) {
        return ContextDefaults.get(this, key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return ContextDefaults.plus(this, context);
    }

    @Override
    public final ContextKey getKey() {
        return this.key;
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        return ContextDefaults.minusKey(this, key);
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }
}
