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

import uk.ac.pelmemex.cs.javatester.BaseTester.FailedTestException;

/**
 * A class for testing user code with varying degrees of failure reporting.
 * 
 * Tester classes should include an attribute of type CodeTester, which should be passed into 
 * the appropriate tests.
 *
 */

public class CodeTester {
  
  /**
   * An exception type used to indicate that a problem occured when running user (student) code.
   */
  public static class StudentCodeException extends FailedTestException {
    private static final long serialVersionUID = -4498256171743133274L;
    public StudentCodeException(String msg) {
      super(msg);
    }
  }
  
  // For convenience, prefer NULL_DUMMY_NAME as a "variable name" for null constants
  private static final String NULL_DUMMY_NAME = "n";
  
  // Message/string expansion strings:
  
  // Substituted with the log of commands run so far.
  private static final String LOG_EXPAND = ":LOG:";
  // Substituted with the last method call run
  private static final String LAST_CALL_EXPAND = ":LASTCALL:";
  // Substituted with the last-but-one method call run
  private static final String LLAST_CALL_EXPAND = ":LLASTCALL:";
  // Substituted with a textual representation of one of the arguments to a failing method.
  private static final String ARG_EXPAND = ":ARGn:";
  // The placeholder in ARG_EXPAND that is replaced by the argument index.
  private static final String ARG_INDEX = "n";
  
  // The list of log lines of commands run so far.
  private List<String> lines = new LinkedList<>();
  // The last method call successfully run.
  private String lastCall;
  // The last-but-one method call successfully run.
  private String llastCall;
  
  // The timeout in seconds for calling a single method
  private int timeout = 0;
  
  // An identity map from object id's to variable names the object is being stored in.
  private Map<Object, String> objectNames = new IdentityHashMap<>();
  // The set of all variable names in use.
  private Set<String> usedNames = new HashSet<>();
  
  // The class loader used for constructing objects
  private ClassLoader classLoader = null;
  
  // Whether or not to save the result of method calls as variables
  private boolean isRecording = true;
  
  // Function for idealizing a log into a deterministic string.
  // If null then don't use an idealizer but just output the log as is.
  private Function<String, String> logIdealizer;

  // A string that should be prepended to the student's log in any report.
  private String logPrefix;
  
  // A string that should be appended to the student's log in any report.
  private String logSuffix;
  
  /**
   * Setters and getters.
   */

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
  
  public void setTimeout(int seconds) {
    this.timeout = seconds;
  }
  
  public int getTimeout() {
    return timeout;
  }
  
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
   * Like BaseTester.fail, but can use expansion strings with indexes for parameters (ARGn) and the log.
   */
  public void fail(String msg, Object... params) throws FailedTestException {
    // ARGn tokens are numbered from zero in the order of params, so :ARG0: stands for the first
    // extra argument.
    throw new FailedTestException(expand(msg, params));
  }
  
  /**
   * Returns an indented and idealized version of the current log appropriate for reporting in error messages
   */
  public String getIndentedLinesString() {
    StringBuilder sb = new StringBuilder();
    for (String line: getLines()) {
      // Each logged call gets four spaces of indent and a trailing semicolon so the log reads as
      // Java statements; the idealizer then sees the whole block at once.
      sb.append("    " + line + ";\n");
    }
    return idealize(sb.toString());
  }
  
  /**
   * Attempts to load the named class using the current classloader.
   * Throws FailedTestException if the class is not found or could not be initialised.
   */
  public Class<?> loadClass(String className) throws FailedTestException {
    try {
      return getClassLoader().loadClass(className);
    } catch (ClassNotFoundException e) {
      throw new FailedTestException("Could not find class " + className);
    } catch (NoClassDefFoundError e) {
      throw new FailedTestException("Could not load class " + className + " with error: " + e.getMessage());
    }
  }
  
  /**
   * Recording in particular means remembering the return values of methods as variables, which can be used for error reporting.
   */
  public boolean getIsRecording() {
    return isRecording;
  }
  public void setIsRecording(boolean isRecording) {
    this.isRecording = isRecording;
  }
  
  /**
   * Constructs an object of type className with the given (boxed) parameter values.
   * Also adds the call the the error reporting log.
   */
  public Object constructMsg(String msg, String invocationMsg, String className, Object... params)
      throws FailedTestException {
    // A null argument has no class, so it is tagged with NullType, which the lookup accepts for
    // any parameter type.
    Class<?>[] parameterTypes = Stream.of(params).map(p -> (p != null) ? p.getClass() : NullType.class).toArray(Class[]::new);
    try {
      Class<?> klass = loadClass(className);
      Constructor<?> constructor = invasiveGetConstructor(klass, parameterTypes);
      Object o = invokeConstruct(invocationMsg, constructor, params);
      // Recording happens only after construction succeeds, so a failing call never appears in the
      // log that its own error message expands.
      recordConstruct(o, params);
      return o;
    } catch (InvocationTargetException e) {
      // getCause is the throwable raised inside the student's constructor.
      throw new StudentCodeException(expandMsg(invocationMsg) + "\n" + Utils.makeThrowableMsg(e.getCause()));
    } catch (FailedTestException e) {
      // Rethrown unchanged so the timeout, interrupt or class loading message is kept.
      throw e;
    } catch (Throwable e) {
      // Any other failure, including a missing constructor, is reported with msg rather than
      // invocationMsg.
      throw new FailedTestException(expandMsg(msg));
    }
  }
  
  /**
   * Constructs an array of the given element type from the given values.
   */
  public Object constructArray(Class<?> klass, Object[] values) {
    // Array.set unboxes into a primitive component type; a value of the wrong type throws
    // IllegalArgumentException, which is not caught here.
    Object array = Array.newInstance(klass, values.length);
    for (int i = 0; i < values.length; i++) {
      Array.set(array, i, values[i]);
    }
    recordConstructArray(array, values);
    return array;
  }
  
  /**
   * Constructs an object of type className with the given (boxed) parameter values.
   * Also adds the call the the error reporting log.
   * Appropriate messages without lastCall are automatically generated.
   */
  public Object construct(String className, Object... params) throws FailedTestException {
    // The log token is left unexpanded here and filled in only when a failure is reported, so it
    // shows every call recorded up to that point.
    String base = (getLines().size() > 0) ? "After calling\n\n" + LOG_EXPAND + "\n" + "an attempt to call new "
        : "An attempt to call new ";
    base += className + "(" + getParamsString(params) + ") ";
        
    String msg = base + "could not be made. Make sure the method exists with the correct argument types.";
    String invokeMsg = base + "went wrong";
    return constructMsg(msg, invokeMsg, className, params);
  }

  /**
   * Calls the method named methodName on the object o with the given (boxed) parameter values.
   * Also adds the call the the error reporting log.
   * Customisable error message support and a boolean flag to indicate if a null return type is allowed.
   */
  public Object callMsg(String msg, String invocationMsg, Object o, String methodName, Object... params) throws FailedTestException {
    return callMsgAcceptNull(msg, invocationMsg, true, o, methodName, params);
  }
  public Object callMsgAcceptNull(String msg, String invocationMsg, boolean acceptNull, Object o, String methodName, Object... params) throws FailedTestException {
    Class<?>[] parameterTypes = Stream.of(params).map(p -> (p != null) ? p.getClass() : NullType.class).toArray(Class[]::new);
    try {
      Method m = invasiveGetMethod(o, methodName, parameterTypes);
      Object r = invokeMethod(invocationMsg, m, o, params);
      // Checked before recording so a rejected null result is never logged as a variable.
      if (r == null && !acceptNull) {
        throw new FailedTestException(expandMsg(invocationMsg) + "\n\n" + "The method call returned null but a non-null value was expected.");
      }
      recordCall(r, o, m, params);
      return r;
    } catch (InvocationTargetException e) {
      throw new StudentCodeException(expandMsg(invocationMsg) + "\n\n" + Utils.makeThrowableMsg(e.getCause()));
    } catch (FailedTestException e) {
      // Rethrown unchanged so the specific null-return, timeout or static message is not replaced
      // by the generic msg below.
      throw e;
    } catch (Throwable e) {
      throw new FailedTestException(expandMsg(msg));
    }
  }

  /**
   * Like {@link #callMsg} but generated messages like {@link #construct}.
   */
  public Object call(Object o, String methodName, Object... params) throws FailedTestException {
    return callAcceptNull(true, o, methodName, params);
  }
  public Object callAcceptNull(boolean acceptNull, Object o, String methodName, Object... params) throws FailedTestException {
    String base = (getLines().size() > 0) ? "After calling\n\n" + LOG_EXPAND + "\n" + "the call" : "The call";
    base += " " + getObjectName(o) + "." + methodName + "(" + getParamsString(params) + ") ";
    String msg = base + "could not be made.";
    String invokeMsg = base + "went wrong.";
    return callMsgAcceptNull(msg, invokeMsg, acceptNull, o, methodName, params);
  }

  /**
   * Calls the static method named methodName on class klass with the given (boxed) parameter values.
   * Also adds the call the the error reporting log.
   * Customisable error message support and a boolean flag to indicate if a null return type is allowed.
   */
  public Object callStaticMsg(String msg, String invocationMsg, Class<?> klass, String methodName, Object... params)
      throws FailedTestException {
    return callStaticMsgAcceptNull(msg, invocationMsg, true, klass, methodName, params);
  }
  public Object callStaticMsgAcceptNull(String msg, String invocationMsg, boolean acceptNull, Class<?> klass, String methodName, Object... params) throws FailedTestException {
    Class<?>[] parameterTypes = Stream.of(params).map(p -> (p != null) ? p.getClass() : NullType.class).toArray(Class[]::new);
    try {
      Method m = invasiveGetMethod(klass, methodName, parameterTypes);
      // A non-static method would be invoked with a null receiver below; rejecting it here gives a
      // clearer message.
      if (!Modifier.isStatic(m.getModifiers())) {
        throw new FailedTestException(expandMsg(msg) + "\n\n" + "The method was not declared as static.");
      }
      Object r = invokeMethod(invocationMsg, m, null, params);
      if (r == null && !acceptNull) {
        throw new FailedTestException(expandMsg(invocationMsg) + "\n\n" + "The method call returned null but a non-null value was expected.");
      }
      recordStaticCall(r, klass, m, params);
      return r;
    } catch (InvocationTargetException e) {
      throw new StudentCodeException(expandMsg(invocationMsg) + "\n\n" + Utils.makeThrowableMsg(e.getCause()));
    } catch (FailedTestException e) {
      throw e;
    } catch (Throwable e) {
      // Prints the underlying reflection failure, since the message thrown below does not include
      // it.
      System.out.println(e);
      throw new FailedTestException(expandMsg(msg));
    }
  }
  
  /**
   * Like {@link #callStaticMsg} but generated messages like {@link #construct}.
   */
  public Object callStatic(Class<?> klass, String methodName, Object... params)
      throws FailedTestException {
    return callStaticAcceptNull(true, klass, methodName, params);
  }
  public Object callStaticAcceptNull(boolean acceptNull, Class<?> klass, String methodName, Object... params)
      throws FailedTestException {
    String base = (getLines().size() > 0) ? "After calling\n\n" + LOG_EXPAND + "\n" + "the call" : "The call";
    base += " " + getClassString(klass) + "." + methodName + "(" + getParamsString(params) + ") ";
    String msg = base + "could not be made.";
    String invokeMsg = base + "went wrong.";
    return callStaticMsgAcceptNull(msg, invokeMsg, acceptNull, klass, methodName, params);
  }
  
  /**
   * Returns the variable name of o in the error reporting log.
   * If there is no such variable return null.
   */
  public String getObjectName(Object o) {
    // Keyed by identity rather than equals, so two equal but distinct objects keep separate
    // names. Returns null for objects never recorded.
    return objectNames.get(o);
  }
  
  /**
   * Expands the string's expansion tokens as well as replaces occurrences of ARGn with representations of the nth member of args.
   */
  public String expand(String text, Object... args) {
    String expanded = expandMsg(text);
    for (int i = 0; i < args.length; i++) {
      // With i = 2 the token becomes :ARG2:. The closing colon keeps :ARG1: from matching inside
      // :ARG10:.
      String argn = ARG_EXPAND.replaceAll(ARG_INDEX, String.valueOf(i));
      expanded = expanded.replace(argn, String.valueOf(getParamString(args[i])));
    }
    return expanded;
  }
  
  /**
   * Helper methods:
   */
  
  // Return the (lazily instantiated) class loader to be used by this tester.
  private ClassLoader getClassLoader() {
    // Created once on first use; later changes to user.dir do not affect it.
    if (classLoader == null) {
      try {
        final String currentPath = System.getProperty("user.dir"); //load from current folder
        final File currentDir = new File(currentPath);
        final URL[] classUrls = { currentDir.toURI().toURL() };
        // A URLClassLoader delegates to its parent first, so a class also on the application
        // classpath is loaded from there rather than from the working directory.
        classLoader = new URLClassLoader(classUrls);
      } catch (MalformedURLException e) {
        System.err.println("Failed to discover working directory, using default loader!");
        System.err.println(e);
        e.printStackTrace();
        classLoader = Thread.currentThread().getContextClassLoader();
      };
    }
    
    return classLoader;
  }
  
  /**
   * Attempt to prevent NoSuchMethodExceptions upon unexpected boxing/unboxing would occur in the ordinary reflection API by discarding parametric type.
   * Default implementation relies on similarity of parametric types, ignores unboxing etc.
   * TODO: Clean up: Fold into isAssignable*, remove below methods, change class loading to return primitive types?
   */
  private Constructor<?> invasiveGetConstructor(Class<?> klass, Class<?>... parameterTypes) throws NoSuchMethodException {
    // getDeclaredConstructors includes private ones, and setAccessible lets them be called. Its
    // order is unspecified, so when several overloads accept the arguments the one chosen is not
    // fixed.
    for (Constructor<?> constructor: klass.getDeclaredConstructors()) {
      if (isAssignable(constructor.getParameterTypes(), parameterTypes)) {
        constructor.setAccessible(true);
        return constructor;
      }
    }
    // The exact-type lookup only matches public constructors and never matches a NullType
    // argument.
    return klass.getConstructor(parameterTypes);
  }
  
  /**
   * As described above
   */
  private Method invasiveGetMethod(Object obj, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
    Class<?> klass = obj.getClass();
    return invasiveGetMethod(klass, methodName, parameterTypes);
  }
  
  /**
   * As described for constructors, but dealing with inheritance(!)
   * Applies the patched lookup first and falls back to the default lookup if it fails.
   */
  private Method invasiveGetMethod(Class<?> klass, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
    Method m = invasiveGetMethodRec(klass, methodName, parameterTypes);
    if (m != null) {
      return m;
    }
    return klass.getMethod(methodName, parameterTypes);
  }
  
  /**
   * Helper for invasive lookup recursively hunting for a method in super-classes.
   */
  private Method invasiveGetMethodRec(Class<?> klass, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
    // Declared methods of the most derived class are tried first, so an override is found before
    // the superclass version it replaces. Only the superclass chain is walked, not interfaces.
    for (Method method: klass.getDeclaredMethods()) {
      if (method.getName().equals(methodName) && isAssignable(method.getParameterTypes(), parameterTypes)) {
        method.setAccessible(true);
        return method;
      }
    }
    Class<?> zuper = klass.getSuperclass();
    if (zuper != null) {
      // Goes through invasiveGetMethod, so each superclass step ends in its own getMethod
      // fallback.
      return invasiveGetMethod(zuper, methodName, parameterTypes);
    } else {
      return null;
    }
  }
  
  /**
   * Checks if elementwise similarity of the given class arrays.
   */
  private boolean isAssignable(Class<?>[] params1, Class<?>[] params2) {
    // Arity must match exactly; varargs parameters are not expanded.
    if (params1.length != params2.length) {
      return false;
    }
    for (int i = 0; i < params1.length; i++) {
      if (!isAssignable(params1[i], params2[i])) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Return true if k1 is a boxed/unboxed version (or '=') of k2.
   */
  private boolean isAssignable(Class<?> k1, Class<?> k2) {
    // A null argument fits any parameter, even a primitive one; invoking with null for a primitive
    // then fails with IllegalArgumentException.
    if (k2 == NullType.class) {
      return true; 
    } else {
      // Both sides are boxed so an int parameter accepts an Integer argument, and subclasses fit
      // their supertypes. No widening is done: an Integer argument does not match a long
      // parameter, since Long is not assignable from Integer.
      return boxClass(k1).isAssignableFrom(boxClass(k2));
    }
  }
  
  /**
   * Return a boxed version of the given (possibly primitive) class.
   * Even though this is kind of a mapping, think twice before adding things to it (only needed for certain lookups)
   */
  private Class<?> boxClass(Class<?> k) {
    // void is not mapped and passes through unchanged, like any reference type.
    if (k.equals(int.class)) { return java.lang.Integer.class; }
    if (k.equals(float.class)) { return java.lang.Float.class; }
    if (k.equals(double.class)) { return java.lang.Double.class; }
    if (k.equals(char.class)) { return java.lang.Character.class; }
    if (k.equals(long.class)) { return java.lang.Long.class; }
    if (k.equals(short.class)) { return java.lang.Short.class; }
    if (k.equals(boolean.class)) { return java.lang.Boolean.class; }
    if (k.equals(byte.class)) { return java.lang.Byte.class; }
    return k;
  }
  
  // Record a constructor call as in the error reporting log.
  private void recordConstruct(Object constructed, Object... params) {
    // A name is reserved even while not recording, so the object can later appear by name as an
    // argument.
    String name = getNewVariableName(constructed);
    String className = getClassString(constructed.getClass());
    String paramsString = getParamsString(params);
    if (getIsRecording()) {
      // The runtime class is logged, e.g. "ArrayList al0 = new ArrayList()".
      lines.add(className + " " + name + " = new " + className + "(" + paramsString + ")");
    }
    setLastCall("new " + className + "(" + paramsString + ")");
  }
  
  private void recordConstructArray(Object array, Object[] values) {
    String name = getNewVariableName(array);
    String className = getClassString(array.getClass());
    String valuesString = getParamsString(values);
    if (getIsRecording()) {
      // getSimpleName of an int array is "int[]", so the line reads e.g. "int[] i0 = new int[] {
      // 1, 2 }".
      lines.add(className + " " + name + " = new " + className + " { " + valuesString + " }");
    }
    setLastCall("new " + className + " { " + valuesString + " }");
  }

  // Record a method call as in the error reporting log.
  private void recordCall(Object r, Object i, Method m, Object... params) {
    recordCallGen(r, getParamsString(i), m, params);
  }
  
  // Record a static method call as in the error reporting log.
  private void recordStaticCall(Object r, Class<?> k, Method m, Object... params) {
    recordCallGen(r, getClassString(k), m, params);
  }
  
  // Record a call to m as in the error reporting log, whether it's static or applied to an object instance.
  private void recordCallGen(Object r, String lhs, Method m, Object... params) {
    String paramsString = getParamsString(params);
    if (getIsRecording()) {
      // A null result takes the fixed name n. Generated names always end in a digit, so n never
      // clashes with them, and since it is not registered every null result shares it.
      String rName = (r == null) ? NULL_DUMMY_NAME : getNewVariableName(r);
      // The declared return type is logged while the name comes from the runtime class, so a
      // method declared to return List that yields an ArrayList logs "List al0 = ...".
      Class<?> rKlass = m.getReturnType();
      String line = "";
      if (!rKlass.equals(void.class)) {
        String rClassName = getClassString(rKlass);
        line += rClassName + " " + rName + " = ";
      }
      lines.add(line + lhs + "." + m.getName() + "(" + paramsString + ")");
    }
    // Runs regardless of recording, so :LASTCALL: stays current with recording off.
    setLastCall(lhs + "." + m.getName() + "(" + paramsString + ")");
  }
  
  /**
   * Create a textual representation of the given argument list suitable for the middle of a method call.
   */
  private String getParamsString(Object... params) {
    if (params.length > 0) {
      // E.g. params ("a", 'b', 3) give "a" in double quotes, 'b', 3 joined by ", ". get() cannot
      // fail here since there is at least one element.
      return Stream.of(params).map(p -> getParamString(p)).reduce((l, r) -> l + ", " + r).get();
    } else {
      return "";
    }
  }
  
  /**
   * Representation of an individual argument to a method call.
   * For objects, return their name if they've been recorded in a call.
   * For special constants like strings, show literal in code.
   */
  private String getParamString(Object p) {
    if (p == null) {
      return "null";
    }
    // A recorded object is shown by its variable name even when it is a String or boxed value, so
    // a recorded string appears as e.g. s0 rather than as a literal.
    String name = getObjectName(p);
    if (name == null) {
      if (p instanceof String) {
        // The content is inserted as is, without escaping.
        name = "\"" + p + "\"";
      } else if (p instanceof Character) {
        name = "'" + p + "'";
      } else {
        name = p.toString();
      }
    }
    return name;
  }
  
  /**
   * Call after constructing or calling a method whose return value of class klass is being assigned to a new variable.
   * A fresh variable name will be picked and returned.
   */
  private String getNewVariableName(Object o) {
    // The same object always maps to the same name; a second recording returns the existing name
    // instead of a new one.
    String existingName = objectNames.get(o);
    if (existingName != null) {
      return existingName;
    }
    // just derive a variable name from the type
    // pick a name and a numeric suffix to ensure distinct names in loops
    String base = getVariableBaseName(o.getClass());
    // E.g. ArrayList gives base al: al0 first, then al1 if al0 is taken. The loop always ends
    // since only finitely many names are in use.
    for (int i = 0; ; i++) {
      String name = base + i;
      if (usedNames.add(name)) { // use failure to add as an indication that we already have this name
        objectNames.put(o, name);
        return name;
      }
    }
  }
  
  // Pick a partial variable name, either from the initials of the class name or if that's not possible, the first letter in the class name 
  private String getVariableBaseName(Class<?> klass) {
    StringBuilder sb = new StringBuilder();
    String className = getClassString(klass);
    if (className.isEmpty()) { // an anonymous class has no simple name: use its binary name, e.g. Game$1
      className = klass.getName();
    }
    for (int i = 0; i < className.length(); i++) {
      char c = className.charAt(i);
      // Initials come from uppercase letters: LinkedHashMap gives lhm, and a class named Q1 gives
      // q.
      if (Character.isUpperCase(c)) {
        sb.append(Character.toLowerCase(c));
      }
    }
    String base = sb.toString();
    if (base.isEmpty()) { // no uppercase letters in type, just take the first character instead (some-thing, rare)
      // E.g. int[] has no uppercase letters and gives i.
      return Character.toString(className.charAt(0));
    }
    return base;
  }
  
  // Return a string representation of a class (binary or not?)
  private String getClassString(Class<?> klass) {
    // The simple name drops the package, so same-named classes from different packages print
    // alike; arrays show as e.g. int[].
    return klass.getSimpleName();
  }
  
  /**
   * Expands custom tokens (:LOG:, :LASTCALL:, :LLASTCALL:) that we can use inside failure messages.
   */
  private String expandMsg(String msg) {
    String lastCall = getLastCall();
    if (lastCall != null) {
      lastCall = idealize(lastCall);
    }
    String llastCall = getLLastCall();
    if (llastCall != null) {
      llastCall = idealize(llastCall);
    }
    // The log comes back already idealized; prefix and suffix are added afterwards and so never
    // pass through the idealizer.
    String fullLog = getIndentedLinesString();
    if (logPrefix != null) {
      fullLog = logPrefix + fullLog;
    }
    if (logSuffix != null) {
      fullLog = fullLog + logSuffix;
    }
    // The texts are put in literally, so a "$" or a backslash in the log is kept. Before any
    // call, the last calls show as "null".
    return msg.replace(LOG_EXPAND, fullLog)
              .replace(LAST_CALL_EXPAND, String.valueOf(lastCall))
              .replace(LLAST_CALL_EXPAND, String.valueOf(llastCall));
  }
  
  // Set the last method call representation (usually called by the record* methods)
  private void setLastCall(String lastCall) {
    // The old value must be shifted into llastCall before it is overwritten.
    llastCall = this.lastCall;
    this.lastCall = lastCall;
  }
  
  // Helper method that invokes a method invasively and manages timeouts and errors
  private Object invokeMethod(String invocationMsg, Method m, Object tis, Object... params) throws Throwable {
    try {
      // Method.invoke throws checked exceptions a lambda cannot declare, so they travel wrapped in
      // RuntimeException.
      return Utils.runWithTimeout(this.getTimeout(), () -> {
        try {
          return m.invoke(tis, params);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    } catch (RuntimeException e) {
      // Unwraps the lambda's RuntimeException so a student exception reaches the caller as
      // InvocationTargetException and becomes a StudentCodeException there.
      throw e.getCause();
    } catch (TimeoutException e) {
      throw new FailedTestException(expandMsg(invocationMsg) + "\n\nTimed out while waiting for method " + m.getName() + " to return.");
    } catch (InterruptedException e) {
      throw new FailedTestException(expandMsg(invocationMsg) + "\n\n" + "Interrupted while waiting for method " + m.getName() + " to return.");
    } catch (ExecutionException e) {
      // When the timeout runner reports the failure as ExecutionException, the chain is
      // RuntimeException, then InvocationTargetException, then the student's own throwable.
      Throwable rte = e.getCause();
      if (rte instanceof RuntimeException) {
        Throwable ite = rte.getCause();
        if (ite instanceof InvocationTargetException) {
          Throwable cause = ite.getCause();
          if (cause != null) {
            throw new FailedTestException(expandMsg(invocationMsg) + "\n\nException while calling method " + m.getName() + ": " + cause);
          }
        }
      }
      throw new FailedTestException(expandMsg(invocationMsg) + "\n\nUnexpected execution exception while calling method " + m.getName() + ": " + rte);
    }
  }
  
  // Helper method that invokes a constructor invasively and manages timeouts and errors
  private Object invokeConstruct(String invocationMsg, Constructor<?> constructor, Object... params) throws Throwable {
    try {
      return Utils.runWithTimeout(this.getTimeout(), () -> {
        try {
          return constructor.newInstance(params);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    } catch (RuntimeException e) {
      // Same unwrapping as in invokeMethod, so constructMsg sees InvocationTargetException for a
      // student throw.
      throw e.getCause();
    } catch (TimeoutException e) {
      throw new FailedTestException(expandMsg(invocationMsg) + "\n\nTimed out while waiting for constructor " + constructor.getName() + " to return.");
    } catch (InterruptedException e) {
      throw new FailedTestException(expandMsg(invocationMsg) + "\n\n" + "Interrupted while waiting for constructor " + constructor.getName() + " to return.");
    } catch (ExecutionException e) {
      throw new FailedTestException(expandMsg(invocationMsg) + "\n\n" + "Execution exception while calling constructor " + constructor.getName() + ".");
    }
  }
  
  /**
   * Never instantiated; only its Class object is used as a marker for null arguments.
   */
  private class NullType {
    private NullType() {}
  }
  
  // Idealize a string output from the student's code by running it through the idealizer.
  // If there is no such idealizer installed leave output as is.
  private String idealize(String output) {
    if (logIdealizer == null) {
      return output;
    } else {
      return logIdealizer.apply(output);
    }
  }
}
