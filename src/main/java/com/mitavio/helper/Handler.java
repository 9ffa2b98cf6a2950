/*
 * A single no-argument action; ServerUpdation passes one to Utils.runOnUi.
 */
package com.mitavio.helper;

public interface Handler {
    void action();
}
