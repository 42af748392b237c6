package to.talk.jalebi.store;

/**
 * The memory cache of the store layer: support-v4's LruCache, sized by sizeOf.
 */
public class LruCache<K, V> extends android.support.v4.util.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}
}
