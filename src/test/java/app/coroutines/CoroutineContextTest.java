/*
 * Checks the context structure using small named elements. It covers lookup by key, replacement of
 * an element under an existing key, the interceptor staying outermost, minusKey returning the same
 * instance where it can, and the empty context adding nothing. toString output shows element
 * order, since fold visits the oldest element first.
 */
package app.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CoroutineContextTest {
    private static class Element extends AbstractContextElement {
        private final String name;

        Element(ContextKey key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final class Interceptor extends Element implements ContinuationInterceptor {
        Interceptor() {
            super(ContinuationInterceptorKey.KEY, "I");
        }
    }

    /**
     * Anonymous classes give three keys that differ only by identity.
     */
    private final ContextKey keyA = new ContextKey() {};
    private final ContextKey keyB = new ContextKey() {};
    private final ContextKey keyC = new ContextKey() {};
    private final Element a = new Element(keyA, "A");
    private final Element b = new Element(keyB, "B");
    private final Element c = new Element(keyC, "C");

    @Test
    public void addedElementsAreFoundByKey() {
        CoroutineContext context = a.plus(b);
        assertSame(a, context.get(keyA));
        assertSame(b, context.get(keyB));
        assertNull(context.get(keyC));
        assertEquals("[A, B]", context.toString());
        Element newA = new Element(keyA, "A2");
        // Adding A2 under keyA removes A and appends A2 as the newest element, so the order
        // becomes B, A2.
        CoroutineContext replaced = context.plus(newA);
        assertSame(newA, replaced.get(keyA));
        assertEquals("[B, A2]", replaced.toString());
    }

    @Test
    public void interceptorStaysInFront() {
        Interceptor interceptor = new Interceptor();
        // Though added first, the interceptor ends up in the outermost cell, so it prints last and
        // is found on the first check.
        CoroutineContext context = interceptor.plus(a).plus(b.plus(c));
        assertSame(interceptor, ((CombinedContext) context).element);
        assertEquals("[A, B, C, I]", context.toString());
        assertSame(interceptor, a.plus(interceptor).plus(b).get(ContinuationInterceptorKey.KEY));
    }

    @Test
    public void minusKeyDropsOneElement() {
        CoroutineContext context = a.plus(b).plus(c);
        assertEquals("[B, C]", context.minusKey(keyA).toString());
        assertEquals("[A, C]", context.minusKey(keyB).toString());
        assertEquals("[A, B]", context.minusKey(keyC).toString());
        // A key that is present nowhere returns the very same context object.
        assertSame(context, context.minusKey(new ContextKey() {}));
        assertSame(b, a.plus(b).minusKey(keyA));
        assertSame(a, a.plus(b).minusKey(keyB));
        // Removing the only element leaves the shared empty context.
        assertSame(EmptyContext.EMPTY, a.minusKey(keyA));
    }

    @Test
    public void emptyContextAddsNothing() {
        CoroutineContext context = a.plus(b);
        assertSame(context, EmptyContext.EMPTY.plus(context));
        assertSame(a, a.plus(EmptyContext.EMPTY));
        // Folding the empty context returns the initial value untouched.
        assertEquals("start", EmptyContext.EMPTY.fold("start", ContextFold.joinString));
    }
}
