package app.coroutines;

/**
 * The element under ContinuationInterceptorKey.KEY; combined contexts keep it in front.
 */
public interface ContinuationInterceptor extends ContextElement {
}
