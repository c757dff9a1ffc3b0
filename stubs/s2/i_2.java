// Stand-in for Google Play services' task completion source: completes its task a.
package s2;

public final class i_2 {
    public final Task a = new Task();

    public void setResult(Object result) {
        this.a.complete(result);
    }
}
