/*
 * Dispatches a raised value to every registered handler in registration order, either directly on
 * the calling thread or, if an executor was supplied, inside one Runnable handed to ExecutorUtils
 * for that executor.
 */
package to.talk.jalebi.utils.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;

public class Event<T> {
  /**
   * Copy-on-write, so firing iterates a snapshot: handlers added or removed mid-dispatch take
   * effect from the next raise.
   */
  private List<EventHandler<T>> handlers =
      new CopyOnWriteArrayList<EventHandler<T>>();
  private String mEventName;
  private ExecutorService mExecutor;


  public Event(String name) {
    // The unique suffix keeps same-named events apart; the name is used only in log lines.
    mEventName = name + "_" + Utils.generateUniqueId();
  }

  public Event(String name, ExecutorService executorService) {
    this(name);
    mExecutor = executorService;
  }

  public void raiseEvent(final T result) {
    if (mExecutor == null) {
      Utils.logV("TALKTO_Event", "raised : " + mEventName);
      fireListeners(result);
    } else {
      Utils.logV("TALKTO_Event", "raised on executor : " + mEventName);
      Runnable r = new Runnable() {
        @Override
        public void run() {
          fireListeners(result);
        }
      };

      ExecutorUtils.submitToExecutorService(mExecutor, r);
    }
  }

  private void fireListeners(T result) {
    for (EventHandler<T> handler : handlers) {
      handler.run(result);
    }
  }

  public void addEventHandler(EventHandler<T> handler) {
    // Duplicates are kept, so a handler added twice runs twice per raise.
    handlers.add(handler);
  }

  public void removeEventHandler(EventHandler<T> handler)
  {
    handlers.remove(handler);
  }
}
