package uk.ac.pelmemex.cs.javatester;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The CodeTester is capable of testing a Java implementation using reflection.
 *
 * It comes with an integrated functionality for logging method calls and
 * automatically generating corresponding logs.
 */
public class CodeTester {

	/** Reserved dummy name for null */
	private static final String NULL_DUMMY_NAME = "n";

	/** Expansion symbol for last log */
	private static final String LOG_EXPAND = ":LOG:";

	/** Expansion symbol for last call */
	private static final String LAST_CALL_EXPAND = ":LASTCALL:";

	/** Expansion symbol for last-last call */
	private static final String LLAST_CALL_EXPAND = ":LLASTCALL:";

	/** Expansion symbol pattern for a specific argument */
	private static final String ARG_EXPAND = ":ARGn:";

	/** Placeholder for the argument index inside ARG_EXPAND */
	private static final String ARG_INDEX = "n";

////// Instance state

	// The log of all method calls
	private List<String> lines = new LinkedList<>();

	// Last and last last call
	private String lastCall;
	private String llastCall;

	// The method call timeout
	private int timeout = 0;

	// Object names by object identity
	private Map<Object, String> objectNames = new IdentityHashMap<>();

	// All used names (so that each name is unique).
	private Set<String> usedNames = new HashSet<>();

	// The current class loader
	private ClassLoader classLoader = null;

	// Whether calls are currently being recorded.
	private boolean isRecording = true;

	// The idealizer function
	private Function<String, String> logIdealizer;

	// A prefix added to the {@link this.lines}-log.
	private String logPrefix;

	// A suffix added to {@link this.lines}-log.
	private String logSuffix;

////// Public API

	public CodeTester() {
	}

	/**
	 * @param timeout The method call timeout in seconds
	 */
	public CodeTester(int timeout) {
		setTimeout(timeout);
	}

	public void setLogIdealizer(Function<String, String> logIdealizer) {
		this.logIdealizer = logIdealizer;
	}

	public Function<String, String> getLogIdealizer() {
		return logIdealizer;
	}

	public void setLogPrefix(String logPrefix) {
		this.logPrefix = logPrefix;
	}

	public String getLogPrefix() {
		return logPrefix;
	}

	public void setLogSuffix(String logSuffix) {
		this.logSuffix = logSuffix;
	}

	public String getLogSuffix() {
		return logSuffix;
	}

	/**
	 * This is thrown when the tested code itself threw, as opposed to a missing or mismatched
	 * member.
	 */
	public static class StudentCodeException extends BaseTester.FailedTestException {
		private static final long serialVersionUID = -4498256171743133274L;

		public StudentCodeException(String msg) {
			super(msg);
		}
	}

	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * This returns the live log list, so changes made by a caller affect later messages.
	 */
	public List<String> getLines() {
		return lines;
	}

	public String getLastCall() {
		return lastCall;
	}

	public String getLLastCall() {
		return llastCall;
	}

	/**
	 * Throw a <code>FailedTestException</code> with the given message.
	 *
	 * The message is processed by the <code>expand</code> function ({@link #expand}).
	 *
	 * @param msg     A textual message
	 * @param params  Extra parameters to the message (including Java-objects, if any)
	 *
	 * @throws BaseTester.FailedTestException Always!
	 */
	public void fail(String msg, Object... params) throws BaseTester.FailedTestException {
		throw new BaseTester.FailedTestException(expand(msg, params));
	}

	/**
	 * Returns all lines of the log as one string. Each line is indented by
	 * four spaces and ends with a newline; the result is passed through the
	 * idealizer, if any.
	 */
	public String getIndentedLinesString() {
		StringBuilder sb = new StringBuilder();
		for (String line : getLines()) {
			sb.append("    " + line + "\n");
		}
		return idealize(sb.toString());
	}

	/**
	 * Loads a class through reflection
	 *
	 * @param className  Name of class to load
	 *
	 * @return The java.lang.Class object for the given class
	 * @throws BaseTester.FailedTestException If the class was not found or could not be loaded
	 */
	public Class<?> loadClass(String className) throws BaseTester.FailedTestException {
		try {
			return getClassLoader().loadClass(className);

		} catch (ClassNotFoundException e) {
			throw new BaseTester.FailedTestException("Could not find class " + className);

		} catch (NoClassDefFoundError e) {
			throw new BaseTester.FailedTestException("Could not load class " + className + " with error: " + e.getMessage());
		}
	}

	public boolean getIsRecording() {
		return isRecording;
	}

	public void setIsRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	/**
	 * Constructs a new instance through reflection on the given class.
	 * Fail-msg formatting variant.
	 *
	 * @param msg           The message to output when the constructor could not be found
	 * @param invocationMsg The message to output when the constructor invocation went wrong
	 * @param className     The name of the class to construct
	 * @param params        The parameters to pass to the constructor
	 *
	 * @throws BaseTester.FailedTestException If the construction could not be made or went wrong
	 * @return the resulting object
	 */
	public Object constructMsg(String msg, String invocationMsg, String className, Object... params) throws BaseTester.FailedTestException {
		// A null argument is typed as NullType, and isAssignable lets NullType fill any parameter,
		// so constructors can take nulls.
		Class<?>[] parameterTypes = Stream.of(params).map(p -> p != null ? p.getClass() : NullType.class).toArray(Class<?>[]::new);

		try {
			Class<?> klass = loadClass(className);
			Constructor<?> constructor = invasiveGetConstructor(klass, parameterTypes);
			Object o = invokeConstruct(invocationMsg, constructor, params);
			recordConstruct(o, params);
			return o;

		} catch (InvocationTargetException e) {
			throw new StudentCodeException(expandMsg(invocationMsg) + "\n" + Utils.makeThrowableMsg(e.getCause()));

		} catch (BaseTester.FailedTestException e) {
			// Propagate the detailed failures thrown while loading or invoking
			throw e;

		} catch (Throwable e) {
			throw new BaseTester.FailedTestException(expandMsg(msg));
		}
	}

	/**
	 * Constructs a new array, containing elements of the given type.
	 *
	 * @param klass The class of the array
	 * @param values The elements to insert
	 * @return The array
	 */
	public Object constructArray(Class<?> klass, Object[] values) {
		// Array.set unboxes values for a primitive component type and throws
		// IllegalArgumentException on a mismatched value.
		Object array = Array.newInstance(klass, values.length);
		for (int i=0; i<values.length; i++) Array.set(array, i, values[i]);
		recordConstructArray(array, values);
		return array;
	}

	/**
	 * Constructs a new instance through reflection on the given class.
	 * Simple variant.
	 *
	 * @param className   The name of the class to construct
	 * @param params      The parameters to pass to the constructor
	 *
	 * @throws BaseTester.FailedTestException If the construction could not be made or went wrong
	 * @return the resulting object
	 */
	public Object construct(String className, Object... params) throws BaseTester.FailedTestException {
		String msg;
		String base;

		// The log marker is only inserted once something has been logged. It is expanded when the
		// message is used, so it shows the log as it stands at failure.
		if (getLines().size() > 0) {
			base = "After calling\n\n" + LOG_EXPAND + "\nan attempt to call new ";
		} else {
			base = "An attempt to call new ";
		}
		base += className + "(" + getParamsString(params) + ") ";
		msg = base + "could not be made. Make sure the method exists with the correct argument types.";
		String invokeMsg = base + "went wrong";

		return constructMsg(msg, invokeMsg, className, params);
	}

	/**
	 * Calls a method with reflection on the specified object.
	 * Fail-msg formatting variant.
	 *
	 * @param msg           The message to output when the method could not be called
	 * @param invocationMsg The message to output when the method invocation went wrong
	 * @param returnType    The expected return type. Can be null.
	 * @param o             The object to call the method on
	 * @param methodName    The method name
	 * @param params        The parameters to pass to the method. May contain null.
	 *
	 * @throws BaseTester.FailedTestException If the call could not be made or went wrong
	 * @return the resulting object
	 */
	public Object callMsg(String msg, String invocationMsg, Class<?> returnType, Object o, String methodName, Object... params) throws BaseTester.FailedTestException {
		return callMsgAcceptNull(msg, invocationMsg, true, returnType, o, methodName, params);
	}

	/**
	 * Calls a method with reflection on the specified object.
	 * Fail-msg formatting and null verification variant.
	 *
	 * @param msg           The message to output when the method could not be called
	 * @param invocationMsg The message to output when the method invocation went wrong
	 * @param acceptNull    Whether a call that returns null is accepted.
	 * @param returnType    The expected return type. Can be null.
	 * @param o             The object to call the method on
	 * @param methodName    The method name
	 * @param params        The parameters to pass to the method. May contain null.
	 *
	 * @throws BaseTester.FailedTestException If the call could not be made or went wrong
	 * @return the resulting object
	 */
	public Object callMsgAcceptNull(String msg, String invocationMsg, boolean acceptNull, Class<?> returnType, Object o, String methodName, Object... params) throws BaseTester.FailedTestException {
		// A null argument is typed as NullType, as in constructMsg.
		Class<?>[] parameterTypes = Stream.of(params).map(p -> p != null ? p.getClass() : NullType.class).toArray(Class<?>[]::new);
		try {
			Method m = invasiveGetMethod(o, methodName, parameterTypes);

			checkReturnType(invocationMsg, m, returnType);

			Object r = invokeMethod(invocationMsg, m, o, params);
			// A rejected null result is checked before recording, so that call never reaches the
			// log.
			if (r == null && !acceptNull) {
				throw new BaseTester.FailedTestException(expandMsg(invocationMsg) + "\n\nThe method call returned null but a non-null value was expected.");
			}

			recordCall(returnType, r, o, m, params);

			return r;

		} catch (InvocationTargetException e) {
			throw new StudentCodeException(expandMsg(invocationMsg) + "\n\n" + Utils.makeThrowableMsg(e.getCause()));

		} catch (BaseTester.FailedTestException e) {
			// Propagate any exceptions we catch below, that we threw above
			throw e;

		} catch (Throwable e) {
			throw new BaseTester.FailedTestException(expandMsg(msg));
		}
	}

	/**
	 * Calls a method with reflection on the specified object.
	 * Simple variant.
	 *
	 * @param returnType  The expected return type. Can be null.
	 * @param o           The object to call the method on
	 * @param methodName  The method name
	 * @param params      The parameters to pass to the method. May contain null.
	 *
	 * @throws BaseTester.FailedTestException If the call could not be made or went wrong
	 * @return the resulting object
	 */
	public Object call(Class<?> returnType, Object o, String methodName, Object... params) throws BaseTester.FailedTestException {
		return callAcceptNull(true, returnType, o, methodName, params);
	}

	/**
	 * Calls a method with reflection on the specified object.
	 * Object name and null verification variant.
	 *
	 * @param acceptNull  Whether a call that returns null is accepted.
	 * @param returnType  The expected return type. Can be null.
	 * @param o           The object to call the method on
	 * @param methodName  The method name
	 * @param params      The parameters to pass to the method. May contain null.
	 *
	 * @throws BaseTester.FailedTestException If the call could not be made or went wrong
	 * @return the resulting object
	 */
	public Object callAcceptNull(boolean acceptNull, Class<?> returnType, Object o, String methodName, Object... params) throws BaseTester.FailedTestException {
		String msg;
		String base;

		if (getLines().size() > 0) {
			base = "After calling\n\n" + LOG_EXPAND + "\nthe call";
		} else {
			base = "The call";
		}

		// An object not created or returned through this tester has no name and prints as "null"
		// here.
		base += " " + getObjectName(o) + "." + methodName + "(" + getParamsString(params) + ") ";
		msg = base + "could not be made.";
		String invokeMsg = base + "went wrong.";
		return callMsgAcceptNull(msg, invokeMsg, acceptNull, returnType, o, methodName, params);
	}

	/**
	 * Checks whether a method with a specified signature is present in a class.
	 *
	 * @param klass The class to search through
	 * @param isStatic  Whether it should be static
	 * @param returnType The return type to check for. Can be null.
	 * @param methodName The name of the method
	 * @param params The parameter types to check for. It will make lookups using both
	 * invasive and generic reflection.
	 */
	public void checkMethodSignature(Class<?> klass, boolean isStatic, Class<?> returnType, String methodName, Class<?>... params) throws BaseTester.FailedTestException {
		String staticString = isStatic ? "static " : "";
		String className = getClassString(klass);
		String returnTypeString = returnType == null ? "<return type>" : getClassString(returnType);
		String methodSig = returnTypeString + " " + methodName + "(" + getClassParamsString(params) + ") ";
		String baseErr = "Could not find " + staticString + "method in " + className + " with signature \n\n    " + methodSig;

		// Attempt to find the method
		try {
			Method m = invasiveGetMethod(klass, methodName, params);
			// Unlike checkReturnType, this requires the exact return type with no boxing.
			// Parameter types are still matched with boxing, so a request for int.class also finds
			// an Integer parameter.
			if (returnType != null && !m.getReturnType().equals(returnType)) {
				throw new BaseTester.FailedTestException(baseErr + "\n\nA similar method was found, but the return types do not match.");
			}
			if (isStatic != Modifier.isStatic(m.getModifiers())) {
				throw new BaseTester.FailedTestException(baseErr + "\n\nA similar method was found, but check whether it should be static or not.");
			}
		} catch (NoSuchMethodException e) {
			throw new BaseTester.FailedTestException(baseErr);
		}
	}

	/**
	 * Calls a static method with reflection on the specified class
	 * Fail-msg formatting variant.
	 *
	 * @param msg           The message to output when the method could not be called
	 * @param invocationMsg The message to output when the method invocation went wrong
	 * @param returnType    The expected return type. Can be null.
	 * @param klass         The class to call the static method on
	 * @param methodName    The method name
	 * @param params        The parameters to pass to the method. May contain null.
	 *
	 * @throws BaseTester.FailedTestException If the call could not be made or went wrong
	 * @return the resulting object
	 */
	public Object callStaticMsg(String msg, String invocationMsg, Class<?> returnType, Class<?> klass, String methodName, Object... params) throws BaseTester.FailedTestException {
		return callStaticMsgAcceptNull(msg, invocationMsg, true, returnType, klass, methodName, params);
	}

	/**
	 * Calls a static method with reflection on the specified class.
	 * Fail-msg formatting and null verification variant.
	 *
	 * @param msg           The message to output when the method could not be called
	 * @param invocationMsg The message to output when the method invocation went wrong
	 * @param acceptNull    Whether a call that returns null is accepted.
	 * @param returnType    The expected return type. Can be null.
	 * @param klass         The class to call the static method on
	 * @param methodName    The method name
	 * @param params        The parameters to pass to the method. May contain null.
	 *
	 * @throws BaseTester.FailedTestException If the call could not be made or went wrong
	 * @return the resulting object
	 */
	public Object callStaticMsgAcceptNull(String msg, String invocationMsg, boolean acceptNull, Class<?> returnType, Class<?> klass, String methodName, Object... params) throws BaseTester.FailedTestException {
		// As with instance calls, a null argument is typed as NullType.
		Class<?>[] parameterTypes = Stream.of(params).map(p -> p != null ? p.getClass() : NullType.class).toArray(Class<?>[]::new);
		try {
			Method m = invasiveGetMethod(klass, methodName, parameterTypes);

			// A non-static method with a matching signature is rejected here rather than being
			// invoked without an instance.
			if (!Modifier.isStatic(m.getModifiers())) {
				throw new BaseTester.FailedTestException(expandMsg(msg) + "\n\nThe method was not declared as static.");
			}

			checkReturnType(msg, m, returnType);

			// Static methods are invoked with a null receiver.
			Object r = invokeMethod(invocationMsg, m, null, params);
			if (r == null && !acceptNull) {
				throw new BaseTester.FailedTestException(expandMsg(invocationMsg) + "\n\nThe method call returned null but a non-null value was expected.");
			}

			recordStaticCall(returnType, r, klass, m, params);

			return r;

		} catch (InvocationTargetException e) {
			throw new StudentCodeException(expandMsg(invocationMsg) + "\n\n" + Utils.makeThrowableMsg(e.getCause()));

		} catch (BaseTester.FailedTestException e) {
			// Propagate any exceptions we catch below, that we threw above
			throw e;

		} catch (Throwable e) {
			System.out.println(e);
			throw new BaseTester.FailedTestException(expandMsg(msg));
		}
	}

	/**
	 * Calls a static method with reflection on the specified class.
	 * Simple variant.
	 *
	 * @param returnType  The expected return type. Can be null.
	 * @param klass       The class to call the static method on
	 * @param methodName  The method name
	 * @param params      The parameters to pass to the method. May contain null.
	 *
	 * @throws BaseTester.FailedTestException If the call could not be made or went wrong
	 * @return the resulting object
	 */
	public Object callStatic(Class<?> returnType, Class<?> klass, String methodName, Object... params) throws BaseTester.FailedTestException {
		return callStaticAcceptNull(true, returnType, klass, methodName, params);
	}

	/**
	 * Calls a static method with reflection on the specified class.
	 * Null verification variant.
	 *
	 * @param acceptNull  Whether a call that returns null is accepted.
	 * @param returnType  The expected return type. Can be null.
	 * @param klass       The class to call the static method on
	 * @param methodName  The method name
	 * @param params      The parameters to pass to the method. May contain null.
	 *
	 * @throws BaseTester.FailedTestException If the call could not be made or went wrong
	 * @return the resulting object
	 */
	public Object callStaticAcceptNull(boolean acceptNull, Class<?> returnType, Class<?> klass, String methodName, Object... params) throws BaseTester.FailedTestException {
		String msg;
		String base;

		if (getLines().size() > 0) {
			base = "After calling\n\n" + LOG_EXPAND + "\nthe call";
		} else {
			base = "The call";
		}

		base += " " + getClassString(klass) + "." + methodName + "(" + getParamsString(params) + ") ";
		msg = base + "could not be made.";
		String invokeMsg = base + "went wrong.";

		return callStaticMsgAcceptNull(msg, invokeMsg, acceptNull, returnType, klass, methodName, params);
	}

	/**
	 * Obtains the generated name for the given object.
	 */
	public String getObjectName(Object o) {
		return objectNames.get(o);
	}

	/**
	 * Accepts a string, packed with special patterns, and expands it into a final one.
	 *
	 * A string:
	 *
	 *    Oops: :LOG:
	 *
	 * Expands into a possible:
	 *
	 *    Oops: <entire call history>
	 *
	 * Any parameters following the message are also expanded, by generated names,
	 * using a pattern like:
	 *
	 *    :ARG0:
	 *
	 * Expands the first parameter.
	 *
	 * @param text A string with expandable tags inside.
	 * @param args Arguments to substitute for the :ARGn: tags
	 *
	 * @return new string containing the log
	 */
	public String expand(String text, Object... args) {
		String expanded = expandMsg(text);
		for (int i = 0; i < args.length; i++) {
			// ARG_EXPAND is ":ARGn:" and ARG_INDEX is "n", so this builds ":ARG0:", ":ARG1:" and
			// so on. The closing colon keeps ":ARG1:" from matching inside ":ARG10:".
			String argn = ARG_EXPAND.replaceAll(ARG_INDEX, String.valueOf(i));
			// Each argument is shown by its generated name if it has one, otherwise as a literal
			// or by its toString().
			expanded = expanded.replace(argn, String.valueOf(getParamString(args[i])));
		}
		return expanded;
	}

////// Supportive methods

	/** The classloader that we should use */
	private ClassLoader getClassLoader() {
		// The class loader is created once and reused, so classes in the working directory are
		// loaded only once per tester. A URLClassLoader built this way delegates to the system
		// class loader first, so classes already on the classpath take precedence.
		if (classLoader == null) {
			// Load classes from the current working directory, falling back on the
			// context class loader if that directory cannot be turned into a URL.

			try {
				String currentPath  = System.getProperty("user.dir");
				File   currentDir   = new File(currentPath);
				URL[]  classUrls    = { currentDir.toURI().toURL() };

				classLoader = new URLClassLoader(classUrls);

			} catch (MalformedURLException e) {
				System.err.println("Failed to discover working directory, using default loader!");
				System.err.println(e);
				e.printStackTrace();
				classLoader = Thread.currentThread().getContextClassLoader();
			}
		}
		
		return classLoader;
	}

	/** Attempts to retrieve a constructor through reflection on the given class */
	private Constructor<?> invasiveGetConstructor(Class<?> klass, Class<?> ... parameterTypes) throws NoSuchMethodException {
		// Try the wanted signature
		for (Constructor<?> constructor : klass.getDeclaredConstructors()) {
			// The first declared constructor that fits is taken. getDeclaredConstructors returns
			// them in no particular order, so which overload wins with ambiguous arguments is not
			// fixed.
			if (isAssignable(constructor.getParameterTypes(), parameterTypes)) {
				constructor.setAccessible(true);
				return constructor;
			}
		}
		// Let the regular reflection fail in the end
		return klass.getConstructor(parameterTypes);
	}

	/** Attempts to retrieve a method through reflection on the given class */
	private Method invasiveGetMethod(Object obj, String methodName, Class<?> ... parameterTypes) throws NoSuchMethodException {
		// If obj is null this throws a NullPointerException, which the callers' catch-all turns
		// into the "could not be made" message.
		Class<?> klass = obj.getClass();
		return invasiveGetMethod(klass, methodName, parameterTypes);
	}

	/** Attempts to retrieve a method through reflection on the given class */
	private Method invasiveGetMethod(Class<?> klass, String methodName, Class<?> ... parameterTypes) throws NoSuchMethodException {
		// Try to search the class and its superclasses
		Method m = invasiveGetMethodRec(klass, methodName, parameterTypes);
		if (m != null) return m;

		// Nope, fall back on regular reflection, which throws if nothing matches
		return klass.getMethod(methodName, parameterTypes);
	}

	/** Attempts to retrieve a method through reflection on the given class */
	private Method invasiveGetMethodRec(Class<?> klass, String methodName, Class<?> ... parameterTypes) throws NoSuchMethodException {
		// Try to search locally
		for (Method method : klass.getDeclaredMethods()) {
			if (method.getName().equals(methodName) && isAssignable(method.getParameterTypes(), parameterTypes)) {
				// This lets private and package-private methods of the tested class be invoked.
				method.setAccessible(true);
				return method;
			}
		}

		// Nope, let's go into the super class (if any)
		Class<?> zuper = klass.getSuperclass();
		// The walk follows superclasses only and stops after Object, whose superclass is null.
		// Interface default methods are reached only through the getMethod fallback.
		if (zuper != null) {
			return invasiveGetMethodRec(zuper, methodName, parameterTypes);
		}

		// Nope, we failed to find a method in the superclass chain!
		return null;
	}

	/** Returns whether one list of classes is assignable to another */
	private boolean isAssignable(Class<?>[] params1, Class<?>[] params2) {
		// Arity must match exactly, so a varargs method only matches when its trailing array is
		// passed as a single argument.
		if (params1.length != params2.length) return false;
		for (int i = 0; i < params1.length; i++) {
			if (!isAssignable(params1[i], params2[i])) return false;
		}
		return true;
	}

	/** Returns whether one class is assignable to another */
	private boolean isAssignable(Class<?> k1, Class<?> k2) {
		// NullType matches any parameter type, so with nulls the first constructor or method of
		// the right arity that fits wins.
		if (k2 == NullType.class) return true; // Null may fit into anything
		// Both sides are boxed, so an int parameter accepts an Integer argument. Since arguments
		// arrive through Object..., they are always boxed. No widening is done: a long parameter
		// does not accept an Integer argument.
		return boxClass(k1).isAssignableFrom(boxClass(k2));
	}

	private Class<?> boxClass(Class<?> k) {
		if      (k.equals(int.class))     return Integer.class;
		else if (k.equals(float.class))   return Float.class;
		else if (k.equals(double.class))  return Double.class;
		else if (k.equals(char.class))    return Character.class;
		else if (k.equals(long.class))    return Long.class;
		else if (k.equals(short.class))   return Short.class;
		else if (k.equals(boolean.class)) return Boolean.class;
		else if (k.equals(byte.class))    return Byte.class;
		else                              return k;
	}

	// Marker class to represent the type of null to facilitate signature lookup
	private class NullType {}

	/** A construct has taken place: record it to lines */
	private void recordConstruct(Object constructed, Object ... params ) {
		// The name is registered even when recording is off, so later log lines may refer to an
		// object whose creation was not logged.
		String name = getNewVariableName(constructed);
		String className = getClassString(constructed.getClass());
		String paramsString = getParamsString(params);

		if (getIsRecording()) {
			lines.add(className + " " + name + " = new " + className + "(" + paramsString + ");");
		}

		// The last call is tracked whether or not recording is on.
		setLastCall("new " + className + "(" + paramsString + ")");
	}

	/** A construct of an array has taken place: record it to lines */
	private void recordConstructArray(Object array, Object[] values) {
		String name = getNewVariableName(array);
		// For arrays the simple name includes brackets. For example, an int array {1, 2} is logged
		// as "int[] i0 = new int[] { 1, 2 };".
		String className = getClassString(array.getClass());
		String valuesString = getParamsString(values);

		if (getIsRecording()) {
			lines.add(className + " " + name + " = new " + className + " { " + valuesString + " };");
		}

		setLastCall("new " + className + " { " + valuesString + " }");
	}

	/** A method call has taken place: record it to lines */
	private void recordCall(Class<?> returnType, Object r, Object o, Method m, Object ... params ) {
		recordCallGen(returnType, r, getParamsString(o), m, params);
	}

	/** A static method call has taken place: record it to lines */
	private void recordStaticCall(Class<?> returnType, Object r, Class<?> k, Method m, Object ... params ) {
		recordCallGen(returnType, r, getClassString(k), m, params);
	}

	/** A static- or normal call has taken place: record it to lines */
	private void recordCallGen(Class<?> returnType, Object r, String lhs, Method m, Object ... params) {
		String paramsString = getParamsString(params);

		if (getIsRecording()) {
			// A null result is written as NULL_DUMMY_NAME rather than given a numbered name.
			// Results are only named while recording, unlike constructed objects.
			String rName = r == null ? NULL_DUMMY_NAME : getNewVariableName(r);
			Class<?> rKlass = m.getReturnType();

			String line = "";
			if (!rKlass.equals(void.class)) {
				// With no expected type, the method's declared return type is used, and the log
				// says it was not verified.
				if (returnType == null) {
					lines.add("// The type of " + rName + " was inferred from your definition of");
					lines.add("// " + m.getName() + ". The tester has not verified it.");
					returnType = m.getReturnType();
				}
				line += getClassString(returnType) + " " + rName + " = ";
			}

			lines.add(line + lhs + "." + m.getName() + "(" + paramsString + ");");
		}

		setLastCall(lhs + "." + m.getName() + "(" + paramsString + ")");
	}

	/** Returns the parameter string of an array of objects */
	private String getParamsString(Object ... params) {
		if (params.length > 0) {
			// This joins the representations with ", ". For example, ("a", 3, x) with x named ll0
			// gives "\"a\", 3, ll0".
			return Stream.of(params).map(p -> getParamString(p)).reduce((l,r) -> l + ", " + r).get();
		} else {
			return "";
		}
	}

	/** Returns the representation of a single logged parameter */
	private String getParamString(Object p) {
		if (p == null) return "null";
		// A recorded object is shown by its name, even a String, so a returned string appears as
		// its variable rather than as a literal.
		String name = getObjectName(p);
		if (name == null) {
			if (p instanceof String) {
				name = "\"" + p + "\"";
			} else if (p instanceof Character) {
				name = "'" + p + "'";
			} else {
				name = p.toString();
			}
		}
		return name;
	}

	/** Returns a new variable name, unique within this context, based on type */
	private String getNewVariableName(Object o) {
		// Objects are identified by identity, not equals. An object seen again keeps the name it
		// was first given.
		String existingName = objectNames.get(o);
		if (existingName != null) return existingName;

		String base = getVariableBaseName(o.getClass());
		// usedNames keeps names unique across classes that share a base. For example, a Node gets
		// "n0" and a later Number gets "n1". Every name ends in a digit, so none can equal
		// NULL_DUMMY_NAME "n".
		for (int i=0; ; i++) {
			String name = base + String.valueOf(i);
			if (usedNames.add(name)) {
				objectNames.put(o, name);
				return name;
			}
		}
	}

	/** Before indices are added, this returns the base name of the variable name.
	 *  It does this by collecting the lowercased capitals of the class name,
	 *  or its first character if there are none.
	 */
	private String getVariableBaseName(Class<?> klass) {
		// The base is the lowercased capitals of the simple name. For example, "LinkedList" gives
		// "ll", "String[]" gives "s", and "int[]", which has no capitals, falls back to "i".
		StringBuilder sb = new StringBuilder();
		String className = getClassString(klass);
		// An anonymous class has an empty simple name, so its binary name, such as "Game$1", is
		// used instead.
		if (className.isEmpty()) className = klass.getName();
		for (int i = 0; i < className.length(); i++) {
			char c = className.charAt(i);
			if (Character.isUpperCase(c)) {
				sb.append(Character.toLowerCase(c));
			}
		}
		String base = sb.toString();
		if (base.isEmpty()) {
			return Character.toString(className.charAt(0));
		} else {
			return base;
		}
	}

	/** Returns the name of a class */
	private String getClassString(Class<?> klass) {
		return klass.getSimpleName();
	}

	/** Returns the full parameter string for a sequence of parameters */
	private String getClassParamsString(Class<?> ... params) {
		if (params.length > 0) {
			return Stream.of(params).map(p -> getClassString(p)).reduce((l,r) -> l + ", " + r).get();
		} else {
			return "";
		}
	}

	/** Builds an expansion message */
	private String expandMsg(String msg) {
		String lastCall = getLastCall();
		if (lastCall != null) {
			// The last calls are idealized here. The full log was already idealized in
			// getIndentedLinesString, so the prefix and suffix added below are not.
			lastCall = idealize(lastCall);
		}

		String llastCall = getLLastCall();
		if (llastCall != null) {
			llastCall = idealize(llastCall);
		}

		String fullLog = getIndentedLinesString();
		if (logPrefix != null) fullLog = logPrefix + fullLog;
		if (logSuffix != null) fullLog = fullLog + logSuffix;

		// The texts are put in literally, so a "$" or a backslash in the log is kept. Before any
		// call, the last calls show as "null".
		return msg.replace(LOG_EXPAND,           fullLog)
		          .replace(LAST_CALL_EXPAND,     String.valueOf(lastCall))
		          .replace(LLAST_CALL_EXPAND,    String.valueOf(llastCall));
	}

	/** Sets the last call */
	private void setLastCall(String lastCall) {
		// This shifts the previous last call into llastCall, so the two always hold the two most
		// recent calls or constructions.
		llastCall = this.lastCall;
		this.lastCall = lastCall;
	}

	/** Invokes the given method, also deals with any exception, and timeout */
	private Object invokeMethod(String invocationMsg, Method m, Object tis, Object ... params) throws Throwable {
		try {
			return Utils.runWithTimeout(getTimeout(), () -> {
				try {
					return m.invoke(tis, params);
				} catch (Exception e) {
					// Checked reflection exceptions are wrapped so that the original
					// InvocationTargetException can be recovered below.
					throw new RuntimeException(e);
				}
			});

		// Rethrow exceptions properly
		} catch (RuntimeException e) {
			// Unwrapping yields the InvocationTargetException, which callers turn into a
			// StudentCodeException.
			throw e.getCause();

		} catch (TimeoutException e) {
			throw new BaseTester.FailedTestException(expandMsg(invocationMsg) + "\n\nTimed out while waiting for method " + m.getName() + " to return.");

		} catch (InterruptedException e) {
			throw new BaseTester.FailedTestException(expandMsg(invocationMsg) + "\n\nInterrupted while waiting for method " + m.getName() + " to return.");

		} catch (ExecutionException e) {
			// This expects the nesting ExecutionException, then RuntimeException, then
			// InvocationTargetException, then the exception thrown by the tested code.
			Throwable rte = e.getCause();
			if (rte instanceof RuntimeException) {
				Throwable ite = rte.getCause();
				if (ite instanceof InvocationTargetException) {
					Throwable cause = ite.getCause();
					if (cause != null) {
						throw new BaseTester.FailedTestException(expandMsg(invocationMsg) + "\n\nException while calling method " + m.getName() + ": " + cause);
					}
				}
			}

			// This is reached when that nesting is absent, or when the innermost cause is null.
			throw new BaseTester.FailedTestException(expandMsg(invocationMsg) + "\n\nUnexpected execution exception while calling method " + m.getName() + ": " + rte);
		}
	}

	/** Invokes the given construct, also deals with any exception, and timeout */
	private Object invokeConstruct(String invocationMsg, Constructor<?> constructor, Object ... params) throws Throwable {
		try {
			return Utils.runWithTimeout(getTimeout(), () -> {
				try {
					return constructor.newInstance(params);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});

		// Rethrow exceptions properly
		} catch (RuntimeException e) {
			throw e.getCause();

		} catch (TimeoutException e) {
			throw new BaseTester.FailedTestException(expandMsg(invocationMsg) + "\n\nTimed out while waiting for constructor " + constructor.getName() + " to return.");

		} catch (InterruptedException e) {
			throw new BaseTester.FailedTestException(expandMsg(invocationMsg) + "\n\nInterrupted while waiting for constructor " + constructor.getName() + " to return.");

		} catch (ExecutionException e) {
			throw new BaseTester.FailedTestException(expandMsg(invocationMsg) + "\n\nExecution exception while calling constructor " + constructor.getName() + ".");
		}
	}

	private String idealize(String output) {
		// With no idealizer set, output passes through unchanged.
		if (logIdealizer == null) {
			return output;
		} else {
			return logIdealizer.apply(output);
		}
	}

	/**
	 * Asserts that the expected return type is assignable
	 * to the method's return type.
	 */
	private void checkReturnType(String invocationMsg, Method method, Class<?> returnType) throws BaseTester.FailedTestException {
		// A null expected type skips the check entirely.
		if (returnType != null) {
			// Both types are boxed, so primitive and wrapper types are treated as compatible.
			if (!isAssignable(method.getReturnType(), returnType)) {
				throw new BaseTester.FailedTestException(expandMsg(invocationMsg) + "\n\nExpected "+method.getName()+" to have a return type compatible with "+getClassString(returnType)+".");
			}
		}
	}

}
