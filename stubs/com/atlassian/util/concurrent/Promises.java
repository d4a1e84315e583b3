// Replaces the REST client's Promises.
package com.atlassian.util.concurrent;

import com.google.common.base.Throwables;

public class Promises
{
    public static <T> Promise<T> promise(final T value)
    {
        return new Promise<T>()
        {
            public T claim()
            {
                return value;
            }
        };
    }

    public static <T> Promise<T> rejected(final Throwable failure, Class<T> type)
    {
        return new Promise<T>()
        {
            public T claim()
            {
                Throwables.throwIfUnchecked(failure);
                throw new RuntimeException(failure);
            }
        };
    }
}
