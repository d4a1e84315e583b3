// Stands in for the host's Request.
package com.atlassian.sal.api.net;

public interface Request
{
    enum MethodType
    {
        /**
         * Only GET, POST and DELETE here, while the SAL enum also has PUT, among others.
         */
        GET, POST, DELETE
    }
}
