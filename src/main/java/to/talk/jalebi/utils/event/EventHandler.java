/*
 * Callback that Event invokes with each value passed to raiseEvent.
 */
package to.talk.jalebi.utils.event;

public interface EventHandler<T> {
  public void run (T result);
}
