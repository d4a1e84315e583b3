// Replaces the REST client's Promise.
package com.atlassian.util.concurrent;

public interface Promise<T>
{
    /**
     * Only claim() here, while the library Promise also extends Future and adds callbacks.
     */
    T claim();
}
