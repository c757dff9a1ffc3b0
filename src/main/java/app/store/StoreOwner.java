/*
 * A lifecycle owner that also supplies a ViewModelStore through getStore.
 */
package app.store;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;

public interface StoreOwner extends LifecycleOwner {
    ViewModelStore getStore();
}
