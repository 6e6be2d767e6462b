/*
 * Declares one refresh callback for an implementing class to provide.
 */
package com.sellevan.pregnancy;

public interface ServiceCallbacks {
    public void refresh();
}
