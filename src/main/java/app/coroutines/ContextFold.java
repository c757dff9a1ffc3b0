/*
 * Two fold operations over coroutine contexts, selected by mode. joinString (mode 0) builds a
 * comma-separated list of element strings. combineContexts (mode 1) adds one element to an
 * accumulated context, replacing any element with the same key.
 */
package app.coroutines;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ContextFold extends Lambda implements Function2 {
    public static final ContextFold joinString = new ContextFold(2, 0);
    public final int mode;

    public static final ContextFold combineContexts = new ContextFold(2, 1);

    /**
     * arity is the Lambda parameter count, which is 2 for both shared instances.
     */
    public ContextFold(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                String acc = (String) obj;
                ContextElement element = (ContextElement) obj2;
                Intrinsics.checkNotNullParameter(acc, "acc");
                Intrinsics.checkNotNullParameter(element, "element");
                // The first element starts the string without a separator; folding A then B from
                // an empty string gives "A, B".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            default:
                CoroutineContext coroutineContext = (CoroutineContext) obj;
                ContextElement element2 = (ContextElement) obj2;
                Intrinsics.checkNotNullParameter(coroutineContext, "acc");
                Intrinsics.checkNotNullParameter(element2, "element");
                // Removing the element's key first means an element with the same key is replaced,
                // not duplicated.
                CoroutineContext minusKey = coroutineContext.minusKey(element2.getKey());
                EmptyContext emptyContext = EmptyContext.EMPTY;
                // If nothing else remains, the element alone is the result, with no wrapper.
                if (minusKey == emptyContext) {
                    return element2;
                }
                // Keep the continuation interceptor at the front of the combined context.
                ContinuationInterceptorKey continuationInterceptorKey = ContinuationInterceptorKey.KEY;
                ContinuationInterceptor interceptor = (ContinuationInterceptor) minusKey.get(continuationInterceptorKey);
                if (interceptor == null) {
                    return new CombinedContext(element2, minusKey);
                }
                CoroutineContext minusKey2 = minusKey.minusKey(continuationInterceptorKey);
                return minusKey2 == emptyContext ? new CombinedContext(interceptor, element2) : new CombinedContext(interceptor, new CombinedContext(element2, minusKey2));
        }
    }
}
