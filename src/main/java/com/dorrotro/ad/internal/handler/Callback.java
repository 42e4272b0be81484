/*
 * One action applied to a target; DataManager calls it with the current request as the target.
 */
package com.dorrotro.ad.internal.handler;

public interface Callback {

    void call(Object target);
}
