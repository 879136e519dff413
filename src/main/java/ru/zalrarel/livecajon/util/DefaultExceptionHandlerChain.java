/*
 * Uncaught-exception handler that forwards to whatever default handler was installed when this
 * object was created, and does nothing if there was none.
 */
package ru.zalrarel.livecajon.util;

public class DefaultExceptionHandlerChain implements Thread.UncaughtExceptionHandler {
    Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, ex);
    }

}
