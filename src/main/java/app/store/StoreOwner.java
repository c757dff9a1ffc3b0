package app.store;

import androidx.lifecycle.s_2;

import j.t_2;

/**
 * Gives access to the store held by the implementing owner.
 */
public interface StoreOwner extends s_2 {
    t_2 getStore();
}
