/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every object the stand-in makes gets a positive handle from one counter; 0 means failure.
 */
public class Handles {
	private static final AtomicLong s_next = new AtomicLong();
	private static final ConcurrentHashMap<Long, Object> s_objects = new ConcurrentHashMap<Long, Object>();

	public static long put(Object o) {
		long id = s_next.incrementAndGet();
		s_objects.put(id, o);
		return id;
	}

	/** The object of a handle, or null for 0, a released handle or one of another class. */
	public static <T> T get(long id, Class<T> c) {
		Object o = s_objects.get(id);
		return c.isInstance(o) ? c.cast(o) : null;
	}

	public static void remove(long id) {
		s_objects.remove(id);
	}

	/** The live objects of a class, by handle. */
	public static <T> TreeMap<Long, T> all(Class<T> c) {
		TreeMap<Long, T> out = new TreeMap<Long, T>();
		s_objects.forEach((id, o) -> {
			if (c.isInstance(o))
				out.put(id, c.cast(o));
		});
		return out;
	}
}
