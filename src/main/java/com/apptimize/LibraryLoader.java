/*
 * Loads a native hooking helper and routes intercepted method calls to registered handlers or
 * callbacks. prepareEnvironment loads a helper class from bytes packed into a cached jar and picks
 * an engine by API level. It then writes a CPU-specific embedded library to the files directory
 * and asks the helper to load it, caching the outcome. initialize prepares and verifies the engine
 * and runs verifyHooks, which hooks two known methods and checks that flags were set. register and
 * replace fill two maps under the class lock and ask the engine to hook a method only when neither
 * map holds it yet; dispatch reads those maps, with a handler taking precedence over callbacks.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class LibraryLoader {
  public static final String TAG;
  private static boolean initialized;
  private static boolean available;
  /**
   * Volatile because shouldSkipLoading reads it without the class lock, while activate and
   * deactivate write it from any thread.
   */
  private static volatile boolean active;
  /**
   * Counts invoke2 calls in flight; hasActiveCalls reports whether any interception is still
   * running.
   */
  private static final AtomicInteger activeCalls;
  /**
   * Replacement handler per method; dispatch consults it before any callbacks, and a later replace
   * for the same method overwrites it.
   */
  private static Map<Method, MethodHandler> methodHandlers;
  private static Class<?> helperClass;
  private static Engine engine;
  private static boolean enabled;
  /**
   * Guarded by the class lock through the synchronized putMethod and methodFor.
   */
  private static Map<Object, Method> objectMethods;
  /**
   * Together with loadSucceeded, caches the first load attempt so later calls return its result
   * instead of loading again.
   */
  private static boolean loadAttempted;
  private static boolean loadSucceeded;
  /**
   * verifyHooks requires this to be true after it exercises the calendar hook.
   */
  static boolean calendarHookFired;
  /**
   * Every resource key, class name, method name and log message below is read from this array by
   * index, from 0 to 32.
   */
  private static final String[] strings;
    /**
     * Callback lists are CopyOnWriteArrayList so dispatch can iterate them outside the lock while
     * register appends.
     */
    private static Map<Method, CopyOnWriteArrayList<BuildFlags>> hookCallbacks;
    /**
     * verifyHooks requires this to be true; releaseMemory clears it.
     */
    static boolean ready;
    private static boolean helperStarted;
    private static boolean loadedOk;
    /**
     * Set before any other step in start, so start runs at most once even when loading fails.
     */
    private static boolean checked;
    /**
     * When set, invoke2 returns the original result for View receivers without intercepting or
     * counting.
     */
    private static volatile boolean bypassViews;

  public static synchronized void putMethod(Object key, Method method) {
    objectMethods.put(key, method);
  }

  public static synchronized Method methodFor(Object key) {
    return objectMethods.get(key);
  }

  public static synchronized boolean isInitialized() {
    return initialized;
  }

  public static boolean isAvailable() {
    return available;
  }

  public static void activate() {
    active = true;
  }

  public static void deactivate() {
    active = false;
  }

  public static boolean hasActiveCalls() {
    return activeCalls.get() > 0;
  }

  // A reason to skip the reflective load that may pass later: the loader is not active yet.
  private static boolean shouldSkipLoading() {
    return !active;
  }

  static {
    TAG = LibraryLoader.class.getSimpleName();
    activeCalls = new AtomicInteger();
    methodHandlers = new HashMap<>();
    hookCallbacks = new HashMap<>();
    objectMethods = new HashMap<>();
    // Sized 33 so that every index read below, up to 32, is in range.
    strings = new String[33];
    Arrays.fill(strings, "");
  }

  private static boolean prepareEnvironment(Context context, SdkCore sdkCore) {
    try {
      boolean altFlow = BuildFlags.altFlow;
      boolean flag = useReflectiveEngine();
      if (!altFlow) {
        // Returns before loadAttempted is set, so a call made after activate() still performs the
        // load.
        if (flag && shouldSkipLoading()) {
          return false;
        }
        flag = loadAttempted;
        // After the first attempt the cached outcome is returned; a failed attempt leaves
        // loadSucceeded false.
        if (flag) {
          return loadSucceeded;
        }
        flag = true;
      }
      // On the altFlow path loadAttempted takes the API-level result, and the method returns only
      // the x86 check without loading anything.
      loadAttempted = flag;
      List<String> candidates = new ArrayList<>();
      if (altFlow) {
        return CpuAbi.isX86();
      }
      if (useReflectiveEngine()) {
        helperClass = loadHelperClass(context, strings[24]);
        if (helperClass == null) {
          return false;
        }
        engine = new ReflectiveEngine(helperClass, sdkCore);
        // x86 is tested before the ARM variants; on arm64 two candidates are queued and tried in
        // that order.
        if (CpuAbi.isX86()) {
          candidates.add(strings[14]);
        } else if (CpuAbi.isArm64()) {
          candidates.add(strings[9]);
          candidates.add(strings[11]);
        } else if (CpuAbi.isArm()) {
          candidates.add(strings[13]);
        } else {
          sdkCore.logger().log(TAG, strings[16], CpuAbi.describe());
          return false;
        }
      } else {
        // Below Android M the legacy engine is used and only x86 and ARM have candidates.
        helperClass = loadHelperClass(context, strings[12]);
        if (helperClass == null) {
          return false;
        }
        engine = new LegacyEngine(helperClass, sdkCore);
        if (CpuAbi.isX86()) {
          candidates.add(strings[8]);
        } else if (CpuAbi.isArm()) {
          candidates.add(strings[23]);
        } else {
          sdkCore.logger().log(TAG, strings[10], CpuAbi.describe());
          return false;
        }
      }
      // A single file is reused for every candidate and deleted on every exit path, including
      // after a successful load.
      File file = new File(context.getFilesDir().getPath(), strings[15]);
      try {
        // Try each candidate library in turn; only the last failure is reported.
        for (int index = 0; index < candidates.size(); index++) {
          // FileOutputStream truncates, so each candidate fully replaces the previous one's bytes.
          OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
          try {
            stream.write(EmbeddedResources.read(candidates.get(index)));
          } finally {
            stream.close();
          }
          LoadHooks.beforeLoad(sdkCore);
          try {
            // Example on arm64: if loading candidate 0 throws InvocationTargetException the loop
            // moves on, and if candidate 1 (the last) also throws, it is rethrown and logged by
            // the handler below.
            helperClass.getMethod(strings[19], String.class)
                .invoke(null, file.getAbsolutePath());
            loadSucceeded = true;
            return true;
          } catch (InvocationTargetException e) {
            if (index == candidates.size() - 1) {
              throw e;
            }
          }
        }
        return false;
      } catch (IOException e) {
        // The message wraps the exception's class name between two fixed strings.
        sdkCore.logger().log(TAG, strings[21] + e.getClass().getName() + strings[22], ErrorDetails.from(e));
        return false;
      } catch (NoSuchMethodException e) {
        sdkCore.logger().log(TAG, strings[18], ErrorDetails.from(e));
        return false;
      } catch (IllegalAccessException e) {
        sdkCore.logger().log(TAG, strings[17], ErrorDetails.from(e));
        return false;
      } catch (InvocationTargetException e) {
        sdkCore.logger().log(TAG, strings[20], ErrorDetails.from(e));
        return false;
      } finally {
        file.delete();
      }
    } catch (Throwable thrown) {
      // Unexpected throwables propagate unchanged through rethrow, including checked ones.
      throw rethrow(thrown);
    }
  }
    
    public static synchronized boolean initialize(final Context context, final SdkCore sdkCore) {
        // On API 20 and above, initialization is refused while SdkGate.enabled is set.
        if (isApi20() && SdkGate.enabled) {
            return false;
        }
        if (!prepareEnvironment(context, sdkCore)) {
            return false;
        }
        // The steps run in order and any failure returns false with initialized left false; the
        // engine must be prepared before verifyHooks, because register asks it to hook methods.
        if (!engine.prepare()) {
            return false;
        }
        if (!verifyHooks()) {
            return false;
        }
        if (!engine.verify()) {
            return false;
        }
        Tracker.track();
        LibraryLoader.initialized = true;
        return true;
    }
    
    static void releaseMemory() {
        try {
            if (isInitialized()) {
                return;
            }
        }
        catch (Exception ex) {
            // a failing check is treated as not initialized
        }
        // Only on API 20 and above is a collection requested.
        if (isApi20()) {
            Runtime.getRuntime().gc();
        }
        LibraryLoader.ready = false;
    }
    
    // Hooks two known methods, calls them and reports whether both callbacks fired.
    private static boolean verifyHooks() {
        try {
            // Registers a one-argument callback, then calls the method directly so the hook can
            // fire immediately.
            register(HookTarget.class.getDeclaredMethod("a", String.class), new ArgCallback(), 1, false);
            HookTarget.a(LibraryLoader.strings[1]);
            // The zero-argument calendar method is looked up by name; the next line exercises
            // calendar code, and both flags must be set afterwards.
            register(GregorianCalendar.class.getDeclaredMethod(LibraryLoader.strings[0]), new DateCallback(), 0, false);
            new GregorianCalendar().setGregorianChange(new Date());
            return LibraryLoader.ready && LibraryLoader.calendarHookFired;
        }
        catch (NoSuchMethodException ex) {
            // A missing method makes verification fail instead of throwing.
            return false;
        }
    }
    
    public static synchronized void start(final SdkCore sdkCore, final Context context) {
        if (LibraryLoader.checked) {
            return;
        }
        LibraryLoader.checked = true;
        // Below Gingerbread nothing is loaded, and the checked flag still prevents retries.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }
        if (!prepareEnvironment(context, sdkCore)) {
            return;
        }
        // helperStarted records the boolean returned by the helper's start method, called with the
        // directory from FileHelper.
        LibraryLoader.helperStarted = initHelper(sdkCore, FileHelper.dir(context).getAbsolutePath());
    }
    
    private static boolean initHelper(final SdkCore sdkCore, final String path) {
        try {
            // A static helper method taking one String is invoked, and its Boolean result is
            // unboxed; each reflective failure is logged with its own message and reported as
            // false.
            return (Boolean) LibraryLoader.helperClass.getMethod(LibraryLoader.strings[7], String.class).invoke(null, path);
        }
        catch (NoSuchMethodException ex) {
            sdkCore.logger().log(LibraryLoader.TAG, LibraryLoader.strings[5], ErrorDetails.from(ex));
            return false;
        }
        catch (IllegalAccessException ex) {
            sdkCore.logger().log(LibraryLoader.TAG, LibraryLoader.strings[6], ErrorDetails.from(ex));
            return false;
        }
        catch (InvocationTargetException ex) {
            sdkCore.logger().log(LibraryLoader.TAG, LibraryLoader.strings[4], ErrorDetails.from(ex));
            return false;
        }
    }
    
    static synchronized void register(final Method method, final BuildFlags callback, final int argCount, final boolean option) {
        final boolean verbose = BuildFlags.verbose;
        // When BuildFlags.verbose is set, nothing is registered and the only effect is flipping
        // Logger.enabled.
        if (!verbose) {
            if (!LibraryLoader.hookCallbacks.containsKey(method)) {
                // the engine only needs to hook a method that has no handler yet
                if (!LibraryLoader.methodHandlers.containsKey(method)) {
                    LibraryLoader.engine.registerMethod(method, argCount, option);
                }
                // The list is created once per method and later callbacks are appended, so
                // registering twice hooks the engine once but stores two callbacks.
                LibraryLoader.hookCallbacks.put(method, new CopyOnWriteArrayList<BuildFlags>());
            }
            LibraryLoader.hookCallbacks.get(method).add(callback);
        }
        if (verbose) {
            Logger.enabled = !Logger.enabled;
        }
    }
    
    public static synchronized void hook(final Method method, final BuildFlags callback) {
        // Before initialize succeeds, hook requests are ignored.
        if (!isInitialized()) {
            return;
        }
        register(method, callback, 0, false);
    }
    
    public static synchronized void hookNonPrimitive(final Method method, final BuildFlags callback) {
        if (!isInitialized()) {
            return;
        }
        final Class<?>[] parameterTypes = method.getParameterTypes();
        // At most two parameters are accepted and each must be a reference type while
        // BuildFlags.mode is 0; for example (String, int) fails at int and three Object parameters
        // fail the count.
        if (parameterTypes.length > 2) {
            throw new IllegalArgumentException(LibraryLoader.strings[3]);
        }
        for (final Class<?> clazz : parameterTypes) {
            if (clazz.isPrimitive()) {
                throw new IllegalArgumentException(LibraryLoader.strings[2]);
            }
            if (BuildFlags.mode != 0) {
                break;
            }
        }
        // The parameter count is passed on as argCount for the engine.
        register(method, callback, parameterTypes.length, false);
    }
    
    public static synchronized void hookOnce(final Method method, final BuildFlags callback) {
        // Only the callback map is checked, so a method that already has callbacks keeps them and
        // this callback is dropped.
        if (!LibraryLoader.hookCallbacks.containsKey(method)) {
            hook(method, callback);
        }
    }
    
    public static synchronized void hookOnceWithArgs(final Method method, final BuildFlags callback) {
        if (!LibraryLoader.hookCallbacks.containsKey(method)) {
            hookNonPrimitive(method, callback);
        }
    }
    
    public static void hookMethod(final BuildFlags callback, final Class<?> clazz, final String name, final Class<?>... parameterTypes) {
        try {
            hookNonPrimitive(MethodLookup.find(clazz, name, parameterTypes), callback);
        }
        catch (NoSuchMethodException ex) {
            // the method does not exist, so there is nothing to hook
        }
    }
    
    // Hooks every method with the given name on the class and its superclasses.
    public static void hookAll(final Class<?> clazz, final String name, final BuildFlags callback) {
        if (clazz == null) {
            return;
        }
        // getDeclaredMethods includes non-public but not inherited methods, so the recursion on
        // getSuperclass reaches inherited ones and ends at null after Object; every overload with
        // the name is hooked.
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                hookOnce(method, callback);
            }
            if (BuildFlags.mode != 0) {
                break;
            }
        }
        hookAll(clazz.getSuperclass(), name, callback);
    }
    
    static synchronized void replace(final Method method, final MethodHandler handler) {
        final boolean verbose = BuildFlags.verbose;
        // The engine is asked to hook only methods not already present in either map.
        if (!verbose && !LibraryLoader.methodHandlers.containsKey(method) && !LibraryLoader.hookCallbacks.containsKey(method)) {
            LibraryLoader.engine.registerMethod(method, 0, false);
        }
        LibraryLoader.methodHandlers.put(method, handler);
        if (Logger.enabled) {
            BuildFlags.verbose = !verbose;
        }
    }
    
    public static Object invoke2(final Object receiver, final Method method, final Object result, final Object... args) {
        // The bypass check comes before counting, so skipped View calls never affect
        // hasActiveCalls.
        if (LibraryLoader.bypassViews && receiver instanceof View) {
            return result;
        }
        // Incremented before intercepting and decremented in finally, so the count stays balanced
        // even when interception throws.
        LibraryLoader.activeCalls.incrementAndGet();
        try {
            return Interceptor.intercept(LibraryLoader.TAG, result, new Invocation(receiver, method, result, args));
        }
        finally {
            LibraryLoader.activeCalls.decrementAndGet();
        }
    }
    
    static Object dispatch(final Object receiver, final Method method, final Object result, final Object[] args) {
        final MethodHandler handler;
        final CopyOnWriteArrayList<BuildFlags> callbacks;
        // Both maps are read under the lock the registration methods use, and callbacks then run
        // without holding it.
        synchronized (LibraryLoader.class) {
            handler = LibraryLoader.methodHandlers.get(method);
            callbacks = LibraryLoader.hookCallbacks.get(method);
        }
        if (handler != null) {
            // A handler's return value replaces the result, and no callbacks run for that method.
            return handler.a(method, receiver, result);
        }
        if (callbacks == null) {
            return result;
        }
        // Callback return values are ignored and the original result is returned; the loop
        // continues only while BuildFlags.mode is 0.
        for (final BuildFlags callback : callbacks) {
            callback.a(method, receiver, args, result);
            if (BuildFlags.mode == 0) {
                continue;
            }
            break;
        }
        return result;
    }
    
    static boolean isApi20() {
        // KITKAT_WATCH is API level 20.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }
    
    static boolean useReflectiveEngine() {
        // M is API level 23, the point at which the reflective engine and its candidate list are
        // used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    
    /**
     * The cast to the erased type parameter is unchecked, so any throwable, checked or not, is
     * thrown as is; the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    // Writes the decoded bytes as a jar into the cache directory and loads a class from it.
    private static Class<?> loadHelperClass(final Context context, final String encoded) {
        try {
            final byte[] bytes = StringCodec.toBytes(encoded);
            // The cache name embeds the hex of the decoded bytes, so identical bytes reuse one jar
            // and different bytes get their own.
            final File file = new File(context.getCacheDir(), LibraryLoader.strings[32] + HashUtil.hex(bytes) + LibraryLoader.strings[27]);
            final Object loader;
            if (BuildFlags.verbose) {
                loader = file;
            }
            else {
                // The jar is written to a temp file and renamed, so an interrupted write never
                // leaves a partial file under the cached name.
                if (!file.exists()) {
                    final File tempFile = File.createTempFile(LibraryLoader.strings[25], LibraryLoader.strings[31], context.getCacheDir());
                    final JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(tempFile));
                    try {
                        jarOutputStream.putNextEntry(new JarEntry(LibraryLoader.strings[28]));
                        jarOutputStream.write(bytes);
                        jarOutputStream.closeEntry();
                        jarOutputStream.close();
                        tempFile.renameTo(file);
                    }
                    finally {
                        // A failed write still closes the stream and removes the partial temp
                        // file; after the rename the temp name no longer exists.
                        jarOutputStream.close();
                        tempFile.delete();
                    }
                }
                // A class named in the strings table is built with the jar path, the cache
                // directory, a null third argument and this class's loader as parent.
                loader = Class.forName(LibraryLoader.strings[26]).getConstructor(String.class, String.class, String.class, ClassLoader.class).newInstance(file.getPath(), context.getCacheDir().getAbsolutePath(), null, LibraryLoader.class.getClassLoader());
            }
            // The helper class is obtained by invoking a String-taking method of the loader with a
            // fixed class name.
            return (Class<?>)loader.getClass().getMethod(LibraryLoader.strings[29], String.class).invoke(loader, LibraryLoader.strings[30]);
        }
        catch (ClassNotFoundException ex) {}
        catch (InvocationTargetException ex) {}
        catch (InstantiationException ex) {}
        catch (NoSuchMethodException ex) {}
        catch (IllegalAccessException ex) {}
        catch (IOException ex) {}
        // Every caught failure yields null, which prepareEnvironment treats as a failed load.
        return null;
    }
}
