/*
 * Runs work on and off the Android main thread. A Handler on the main looper posts tasks there,
 * while a lazily created cached pool and a scheduled pool run background and periodic work. A
 * Timer or a plain thread covers delayed work and work submitted before the pool exists. Most
 * wrappers catch whatever the task throws and pass it to Logger.log, and both pool fields are
 * shared by all callers and rebuilt if found shut down.
 */
package com.melmelor.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
    private static final Handler mainHandler;
    private static ThreadPoolExecutor cachedExecutor;
    private static ScheduledThreadPoolExecutor scheduledExecutor;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void runAfterDelay(final Runnable runnable, long delay) {
        try {
            // Each call creates its own Timer, and so its own timer thread; the delay is in
            // milliseconds.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (runnable != null) {
                            runnable.run();
                        }
                    } catch (Throwable e) {
                        Logger.getInstance().log(e);
                    }
                }
            }, delay);
        } catch (Throwable e) {
            Logger.getInstance().log(e);
        }
    }
	
	public static void postDelayedOnMain(final Runnable runnable, long delay) {
        if (mainHandler != null) {
            mainHandler.postDelayed(() -> {
				try {
					runnable.run();
				} catch (Throwable e) {
					Logger.getInstance().log(e);
				}
			}, delay);
        } else {
            Logger.getInstance().log();
        }
    }

    public static synchronized ScheduledThreadPoolExecutor getDefaultScheduledExecutor() {
        return getScheduledExecutor(5);
    }

    /**
     * An existing live pool is reused, but its core size is set to the requested value, so a call
     * with another size resizes the pool for every user.
     */
    public static synchronized ScheduledThreadPoolExecutor getScheduledExecutor(int corePoolSize) {
        if (scheduledExecutor == null || scheduledExecutor.isShutdown()) {
            try {
                scheduledExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(corePoolSize);
                // Cancelled futures leave the work queue at once instead of when their delay runs
                // out.
                scheduledExecutor.setRemoveOnCancelPolicy(true);
            } catch (Throwable e) {
                Logger.getInstance().log(e);
            }
        } else if (scheduledExecutor.getCorePoolSize() != corePoolSize) {
            scheduledExecutor.setCorePoolSize(corePoolSize);
        }
        return scheduledExecutor;
    }

    public static synchronized ExecutorService getCachedExecutor() {
        if (cachedExecutor == null || cachedExecutor.isShutdown()) {
            try {
                cachedExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
                // A cached pool starts with core size 0, so all of its idle threads time out;
                // raising it to 5 keeps up to five threads alive while idle.
                cachedExecutor.setCorePoolSize(5);
            } catch (Exception e) {
                Logger.getInstance().log(e);
            }
        }
        return cachedExecutor;
    }

    private static void executeOnPool(final Runnable runnable) {
        try {
            getCachedExecutor().execute(() -> {
				try {
					runnable.run();
				} catch (Throwable e) {
					Logger.getInstance().log(e);
				}
			});
        } catch (Throwable e) {
            Logger.getInstance().log(e);
        }
    }

    public static void runAsync(Runnable task) {
        runInThread(task, null);
    }
	
    public static void runInThread(final Runnable runnable, String name) {
        // The pool is used only once something has created cachedExecutor; before that, each task
        // gets a new thread, and only that path applies the name.
        if (cachedExecutor != null) {
            executeOnPool(runnable);
        } else {
            try {
                Thread thread = new Thread(() -> {
					try {
						runnable.run();
					} catch (Throwable e) {
						Logger.getInstance().log(e);
					}
				});
                if (name != null) {
                    thread.setName(name);
                }
                thread.start();
            } catch (Throwable e) {
                Logger.getInstance().log(e);
            }
        }
    }

    public static ScheduledFuture<?> schedulePeriodic(Runnable task, long initialDelay, long period, TimeUnit unit) {
        try {
            // The task is not wrapped, so an exception it throws stops all later runs, because
            // scheduleAtFixedRate suppresses further executions after a failure. Returns null if
            // scheduling itself fails.
            return getDefaultScheduledExecutor().scheduleAtFixedRate(task, initialDelay, period, unit);
        } catch (Throwable e) {
            Logger.getInstance().log(e);
            return null;
        }
    }

    public static Future<?> submitTask(Runnable task) {
        // Exceptions from the task are not logged here; they are kept in the returned Future and
        // rethrown by get.
        return getCachedExecutor().submit(task);
    }

    public static void postToMain(Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(() -> {
				try {
					runnable.run();
				} catch (Throwable e) {
					Logger.getInstance().log(e);
				}
			});
        } else {
            Logger.getInstance().log("");
        }
    }
	
}
