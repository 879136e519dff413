package ru.zalrarel.livecajon.util;

public class ExceptionLogger {
    /**
     * Forwards the throwable unchanged with no filtering.
     */
    public static void logException(Throwable throwable) {
        com.b.a.a_2.a(throwable);
    }

}
