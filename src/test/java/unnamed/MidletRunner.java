package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test method inside MicroEmulator: the first test starts the MIDlet headless (surefire
 * gives every test class a JVM of its own), then the test class is loaded again through the MIDlet's
 * class loader, so that the test sees the running game's classes and resources.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
	public MidletRunner(Class klass) throws Exception {
		super(klass);
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				if (MIDletBridge.getCurrentMIDlet() == null) {
					Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
							"--appclasspath", System.getProperty("midlet.classpath"),
							System.getProperty("midlet.class") });
				}
				for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
					Thread.sleep(50);
				}
				ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
				Class c = loader.loadClass(getTestClass().getName());
				try {
					c.getMethod(method.getName(), new Class[0]).invoke(c.newInstance(), new Object[0]);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
	}

	/** Reads a field of the game, private ones too. */
	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Waits up to thirty seconds (a loaded machine is slow) for a field of the game to take a value. */
	public static void await(Object target, String name, Object value) throws Exception {
		for (int i = 0; i < 600 && !value.equals(get(target, name)); i++) {
			Thread.sleep(50);
		}
		org.junit.Assert.assertEquals(name, value, get(target, name));
	}
}
