/*
 * Callback that UIEvent runs on the UI thread with an event type and its data.
 */
package to.talk.jalebi.device.ui.controllers;

public interface UIEventHandler<T, U> {
    void run(T type, U data);
}
