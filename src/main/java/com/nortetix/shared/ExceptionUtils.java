package com.nortetix.shared;

public final class ExceptionUtils
{
    private ExceptionUtils() {}

    /**
     * The exception's message (its class name when it has none), followed by its causes' messages
     * when includeCauses is true.
     */
    public static String exceptionToMessage(Throwable throwable, boolean includeCauses)
    {
        StringBuilder message = new StringBuilder(messageOf(throwable));
        for (Throwable cause = throwable.getCause(); includeCauses && cause != null && cause != cause.getCause(); cause = cause.getCause())
        {
            message.append(": ").append(messageOf(cause));
        }
        return message.toString();
    }

    private static String messageOf(Throwable throwable)
    {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }
}
