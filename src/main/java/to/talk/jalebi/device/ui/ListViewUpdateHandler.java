package to.talk.jalebi.device.ui;

/**
 * Interface to be implemented by concrete classes that handle the updating of ListView.
 * 
 * @param <T>
 *            type of the data passed to the update.
 */
public interface ListViewUpdateHandler<T> {
	/**
	 * Receives the data last passed to ListViewUpdater, which is null if only updateEvent() or the
	 * first idle scroll state triggered the update.
	 */
	void update(T data);
}
