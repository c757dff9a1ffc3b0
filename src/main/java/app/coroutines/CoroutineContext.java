/*
 * A keyed set of context elements supporting lookup, union through plus, removal by key, and a
 * fold over its elements.
 */
package app.coroutines;

import kotlin.jvm.functions.Function2;

public interface CoroutineContext {
    ContextElement get(ContextKey key);

    CoroutineContext plus(CoroutineContext coroutineContext);

    CoroutineContext minusKey(ContextKey key);

    Object fold(Object initial, Function2 operation);
}
