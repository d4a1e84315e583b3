// Replaces the REST client's HttpClient.
package com.atlassian.httpclient.api;

import java.net.URI;

public interface HttpClient
{
    Request newRequest(URI uri);
}
