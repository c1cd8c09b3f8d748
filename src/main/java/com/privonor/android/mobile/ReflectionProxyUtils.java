/*
 * Builds JDK dynamic proxies that implement one or more interfaces without any class behind them.
 * Each factory sends calls declared by Object (equals, hashCode, toString) to handleObjectMethod,
 * which gives identity semantics and a label naming the interfaces. Other calls go to a
 * caller-supplied handler, to a void handler picked by method name, or to defaultReturnFor for a
 * zero or null result. No state is shared between proxies beyond what each handler lambda
 * captures.
 */
package com.privonor.android.mobile;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/**
 * Internal reflection-only helpers for creating tiny JDK dynamic proxies.
 */
final class ReflectionProxyUtils {
  /**
   * Callback for a void listener method; it returns nothing, and the proxy returns null after it
   * runs. Under standard Proxy rules, a checked exception it throws that the interface method does
   * not declare reaches the caller wrapped in UndeclaredThrowableException.
   */
  @FunctionalInterface
  public interface VoidMethodHandler {
    void handle(Object callProxy, Method method, Object[] args) throws Throwable;
  }

  /**
   * A proxy handler that returns null for a primitive return type makes the proxy throw
   * NullPointerException, so each primitive gets its zero value, while void and reference types
   * get null.
   */
  public static Object defaultReturnFor(Method method) {
    Class<?> rt = method.getReturnType();
    if (rt == void.class) return null;
    if (rt == boolean.class) return false;
    if (rt == byte.class) return (byte) 0;
    if (rt == short.class) return (short) 0;
    if (rt == int.class) return 0;
    if (rt == long.class) return 0L;
    if (rt == float.class) return 0f;
    if (rt == double.class) return 0d;
    if (rt == char.class) return '\0';
    return null;
  }

  /**
   * Equality and hashing go by identity, so two proxies are equal only when they are the same
   * object. toString yields the label, '@' and the hex identity hash; for example, label Foo and
   * hash 255 give Foo@ff. Any other Object method falls back to its default value, with null
   * turned into an empty string.
   */
  private static Object handleObjectMethod(
      Object callProxy,
      Method method,
      Object[] args,
      String proxyLabel) {
    switch (method.getName()) {
      case "equals":
        Object other = (args != null && args.length > 0) ? args[0] : null;
        return callProxy == other;
      case "hashCode":
        return System.identityHashCode(callProxy);
      case "toString":
        return proxyLabel + "@" + Integer.toHexString(System.identityHashCode(callProxy));
      default:
        Object defaultValue = defaultReturnFor(method);
        return defaultValue == null ? "" : defaultValue;
    }
  }

  /**
   * Joins names with '&', so Runnable and Closeable give java.lang.Runnable&java.io.Closeable;
   * null or empty input gives java.lang.Object.
   */
  private static String joinedInterfaceNames(Class<?>[] interfaces) {
    if (interfaces == null || interfaces.length == 0) return "java.lang.Object";

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < interfaces.length; i++) {
      if (i > 0) sb.append("&");
      sb.append(interfaces[i].getName());
    }
    return sb.toString();
  }

  public static Object newNoOpProxy(ClassLoader loader, Class<?> contract) {
    return Proxy.newProxyInstance(
        loader,
        new Class<?>[]{contract},
        (callProxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return handleObjectMethod(callProxy, method, args, contract.getName());
          }
          return defaultReturnFor(method);
        });
  }

  /**
   * The label is rebuilt from the interfaces array on each Object-method call rather than once at
   * creation.
   */
  public static Object newNoOpProxy(ClassLoader loader, Class<?>... interfaces) {
    return Proxy.newProxyInstance(
        loader,
        interfaces,
        (callProxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return handleObjectMethod(callProxy, method, args, joinedInterfaceNames(interfaces));
          }
          return defaultReturnFor(method);
        });
  }

  /**
   * Only non-Object methods reach handler, and its return value must fit the called method's
   * return type.
   */
  public static Object newProxy(
      ClassLoader loader,
      Class<?> contract,
      InvocationHandler handler) {
    InvocationHandler wrapper =
        (callProxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return handleObjectMethod(callProxy, method, args, contract.getName());
          }
          return handler.invoke(callProxy, method, args);
        };

    return Proxy.newProxyInstance(loader, new Class<?>[]{contract}, wrapper);
  }

  public static Object newVoidListenerProxy(
      ClassLoader loader,
      Class<?> listenerInterface,
      String methodName,
      VoidMethodHandler handler) {
    // Wraps the single name in a one-entry map so both overloads share one dispatch path.
    return newVoidListenerProxy(loader, listenerInterface, Collections.singletonMap(methodName, handler));
  }

  public static Object newVoidListenerProxy(
      ClassLoader loader,
      Class<?> listenerInterface,
      Map<String, VoidMethodHandler> handlers) {
    return Proxy.newProxyInstance(
        loader,
        new Class<?>[]{listenerInterface},
        (callProxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return handleObjectMethod(callProxy, method, args, listenerInterface.getName());
          }
          // Lookup is by name alone, so overloads with the same name share one handler, and the
          // proxy returns null after it runs.
          VoidMethodHandler handler = handlers.get(method.getName());
          if (handler != null) {
            handler.handle(callProxy, method, args);
            return null;
          }
          // Unknown listener/callback methods are intentionally a safe no-op.
          return defaultReturnFor(method);
        });
  }
}
