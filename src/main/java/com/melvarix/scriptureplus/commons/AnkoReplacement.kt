/*
 * Runs work on a shared background pool or posts it to the main thread; both are extensions
 * callable on any receiver, which is ignored.
 */
package com.melvarix.scriptureplus.commons

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A cached pool starts threads as needed and reuses idle ones, so concurrent doAsync tasks do not
 * queue behind each other.
 */
private val executor: ExecutorService = Executors.newCachedThreadPool()
private val mainHandler = Handler(Looper.getMainLooper())

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: () -> Unit
) {
    executor.execute {
        try {
            task()
        } catch (e: Throwable) {
            // This runs on the worker thread. Without a handler the error is only printed and the
            // task ends.
            if (exceptionHandler != null) {
                exceptionHandler(e)
            } else {
                e.printStackTrace()
            }
        }
    }
}

fun <T> T.uiThread(task: () -> Unit) {
    // The task is always posted, even when called from the main thread, so it runs later and never
    // inline.
    mainHandler.post {
        task()
    }
}

// Forms with the receiver as the first argument, as some callers write them.
@JvmName("doAsyncOn")
fun <T> doAsync(receiver: T, exceptionHandler: ((Throwable) -> Unit)?, task: () -> Unit) = receiver.doAsync(exceptionHandler, task)

@JvmName("uiThreadOn")
fun <T> uiThread(receiver: T, task: () -> Unit) = receiver.uiThread(task)
