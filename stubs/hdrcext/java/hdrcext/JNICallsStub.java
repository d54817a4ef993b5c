/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrcext.JNICalls.
 */
package hdrcext;

public class JNICallsStub {
	public static void initDataMarshalling(Class<?> c) {
	}

	public static double getHPTime(Class<?> c) {
		return System.nanoTime() / 1e9;
	}
}
