/*
 * Single-method callback interface whose onValueChange takes nothing and returns nothing.
 */
package com.mitavio.migration;

public interface RemoteConfigListener {
    void onValueChange();
}
