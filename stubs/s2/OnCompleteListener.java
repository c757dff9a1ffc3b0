// Stand-in for Google Play services' listener of a completed task.
package s2;

public interface OnCompleteListener {
    void onComplete(Task task);
}
