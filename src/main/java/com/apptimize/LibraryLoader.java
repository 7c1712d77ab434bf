package com.apptimize;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LibraryLoader {
  public static final String TAG;
  private static boolean initialized;
  private static boolean available;
  private static volatile boolean active;
  private static final AtomicInteger activeCalls;
  private static Map<Method, MethodHandler> methodHandlers;
  private static Class<?> helperClass;
  private static Engine engine;
  private static boolean enabled;
  private static Map<Object, Method> objectMethods;
  private static boolean loadAttempted;
  private static boolean loadSucceeded;
  static boolean debug;
  private static final String[] strings;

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

  /**
   * Loads the helper class and its native library at most once per process, except in the
   * alternate flow. The result is cached in loadSucceeded, and failures are logged and returned as
   * false.
   */
  private static boolean loadHelper(Context context, SdkCore sdkCore) {
    try {
      boolean altFlow = BuildFlags.altFlow;
      boolean flag = useReflectiveEngine();
      if (!altFlow) {
        // Returning here happens before loadAttempted is set, so a later call can still try again.
        if (flag && shouldSkipLoading()) {
          return false;
        }
        flag = loadAttempted;
        if (flag) {
          return loadSucceeded;
        }
        flag = true;
      }
      // The attempt is recorded before loading starts, so a failed load is never retried.
      loadAttempted = flag;
      List<String> list = new ArrayList<>();
      if (altFlow) {
        return CpuAbi.isX86();
      }
      if (useReflectiveEngine()) {
        helperClass = loadHelperClass(context, strings[24]);
        if (helperClass == null) {
          return false;
        }
        engine = new ReflectiveEngine(helperClass, sdkCore);
        // ABI order matters. The first match picks the candidate list, and arm64 gets two
        // candidates that are tried in order.
        if (CpuAbi.isX86()) {
          list.add(strings[14]);
        } else if (CpuAbi.isArm64()) {
          list.add(strings[9]);
          list.add(strings[11]);
        } else if (CpuAbi.isArm()) {
          list.add(strings[13]);
        } else {
          sdkCore.logger().log(TAG, strings[16], CpuAbi.describe());
          return false;
        }
      } else {
        helperClass = loadHelperClass(context, strings[12]);
        if (helperClass == null) {
          return false;
        }
        engine = new LegacyEngine(helperClass, sdkCore);
        if (CpuAbi.isX86()) {
          list.add(strings[8]);
        } else if (CpuAbi.isArm()) {
          list.add(strings[23]);
        } else {
          sdkCore.logger().log(TAG, strings[10], CpuAbi.describe());
          return false;
        }
      }
      // One file path is shared by every candidate, and each write overwrites the previous one.
      File file = new File(context.getFilesDir().getPath(), strings[15]);
      try {
        // Try each candidate library in turn; only the last failure is reported.
        for (int index = 0; index < list.size(); index++) {
          OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
          stream.write(EmbeddedResources.read(list.get(index)));
          stream.close();
          // Runs before every load attempt, not only the first.
          LoadHooks.beforeLoad(sdkCore);
          try {
            helperClass.getMethod(strings[19], String.class)
                .invoke(null, file.getAbsolutePath());
            loadSucceeded = true;
            return true;
          } catch (InvocationTargetException e) {
            // Failures on earlier candidates are skipped so the next one is tried. Only the last
            // failure reaches the logging below.
            if (index == list.size() - 1) {
              throw e;
            }
          }
        }
        return false;
      } catch (IOException e) {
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
        // The extracted file is removed on every exit, including success.
        file.delete();
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
}
