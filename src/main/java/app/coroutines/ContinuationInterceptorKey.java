/*
 * Holds the one shared key instance that interceptor lookups use.
 */
package app.coroutines;

public final class ContinuationInterceptorKey implements ContextKey {
    public static final ContinuationInterceptorKey KEY = new ContinuationInterceptorKey();
}
