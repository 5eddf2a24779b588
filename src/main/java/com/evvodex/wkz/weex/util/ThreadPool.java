/*
 * Runs work off the UI thread on two shared pools and brings results back through
 * ThreadPoolMethodCallBack. execute uses a cached pool for one-off work, and executeLastInFirstOut
 * uses a two-thread pool whose queue behaves as a stack. executorMethod calls a method by
 * reflection on a cached-pool thread and posts the result to the main looper.
 */
package com.evvodex.wkz.weex.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared thread pools. Every callback (executeDelay, executorMethod) is delivered on the UI thread.
 */
public class ThreadPool {

    /**
     * Creates threads on demand and reuses idle ones, so tasks never wait in a queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * The newest task runs first, so the items on screen now are served before the ones scrolled
     * past.
     */
    private static final ThreadPoolExecutor LIFO_EXECUTOR = new ThreadPoolExecutor(2, 2,
            60L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>() {
        @Override
        public boolean offer(Runnable runnable) {
            // ThreadPoolExecutor queues through offer, and its workers take from the head, so
            // pushing to the head makes the queue a stack. With both threads busy, if C and then D
            // are queued, D runs first. The deque is unbounded, so the pool never grows past two
            // threads and execute never rejects a task.
            return super.offerFirst(runnable);
        }
    });

    static {
        // Lets both threads end after 60 idle seconds, so the pool holds no threads while it is
        // unused.
        LIFO_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void executeLastInFirstOut(Runnable runnable) {
        LIFO_EXECUTOR.execute(runnable);
    }

    /**
     * Calls back on the UI thread after delay ms, with method "executeDelay" and data null.
     */
    public static void executeDelay(long delay, final ThreadPoolMethodCallBack callBack) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callBack.callBack("executeDelay", null);
            }
        }, delay);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the sleep then ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs target.methodName(args) on a pool thread and hands its result to callBack on the UI
     * thread. The method is found by name and argument count over the class hierarchy, so it may
     * be protected or private. When the call fails the data is null.
     */
    public static void executorMethod(final ThreadPoolMethodCallBack callBack, final Object target,
                                      final String methodName, final Object... args) {
        execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    Object[] params = args == null ? new Object[0] : args;
                    // A null args array and zero args both look for a method with no parameters.
                    Method method = findMethod(target.getClass(), methodName, params.length);
                    // Needed for non-public methods. invoke unboxes wrapped primitives, and an
                    // exception thrown inside the method arrives wrapped and is caught below.
                    method.setAccessible(true);
                    result = method.invoke(target, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Object data = result;
                if (callBack != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.callBack(methodName, data);
                        }
                    });
                }
            }
        });
    }

    private static Method findMethod(Class<?> cls, String name, int paramCount) throws NoSuchMethodException {
        // Searches the class before its superclasses, so an override is found before the method it
        // overrides. Overloads with the same argument count can't be told apart: the first one
        // getDeclaredMethods lists is used.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == paramCount) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    public interface ThreadPoolMethodCallBack {
        void callBack(String method, Object data);
    }
}
