/*
 * Adapts the HTTP client interface used by the JIRA REST client so that its requests go through an
 * application link. execute runs each request synchronously. doExecute copies the method, URI,
 * body and headers into an ApplicationLinkRequest from the factory and sends it. translateResponse
 * copies the status, headers and body back into a DefaultResponse. The result, or any error thrown
 * along the way, is wrapped in an already-completed promise.
 */
package com.atlassian.fecru.plugins.jirarest.applink;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.httpclient.apache.httpcomponents.DefaultRequest;
import com.atlassian.httpclient.apache.httpcomponents.DefaultResponse;
import com.atlassian.httpclient.api.Request;
import com.atlassian.httpclient.api.Response;
import com.atlassian.httpclient.api.ResponsePromise;
import com.atlassian.httpclient.api.ResponsePromises;
import com.atlassian.httpclient.base.AbstractHttpClient;
import com.atlassian.jira.rest.client.internal.async.DisposableHttpClient;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.base.Charsets;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Applink version of JIRA-Java-Client's {@link DisposableHttpClient} class.
 * It delegates the calls to AppLink API.
 */
public class ApplinkHttpClientImpl extends AbstractHttpClient implements DisposableHttpClient {

    // maximum size of a response body, 100Mb
    public static final int MAX_ENTITY_SIZE = 100 * 1024 * 1024;

    /**
     * Every request is created from this injected factory, and it is also handed to
     * CredentialsRequiredException when the link asks for credentials.
     */
    private final ApplicationLinkRequestFactory applinkRequestFactory;

    public ApplinkHttpClientImpl(ApplicationLinkRequestFactory applinkRequestFactory) {
        this.applinkRequestFactory = applinkRequestFactory;
    }

    @Override
    public ResponsePromise execute(DefaultRequest request) {
        //call sync and return a ready promise
        Promise<Response> applinkResponse;
        // Catching Throwable turns validation failures, an unmatched method name, missing
        // credentials and transport errors into a rejected promise instead of an exception thrown
        // out of execute.
        try {
            applinkResponse = doExecute(request);
        } catch (Throwable e) {
            applinkResponse = Promises.rejected(e, Response.class);
        }
        //translate the success OR failure back to a promise
        return ResponsePromises.toResponsePromise(applinkResponse);
    }

    private Promise<Response> doExecute(DefaultRequest request) throws CredentialsRequiredException, ResponseException {
        request.validate(); //fail fast
        final String requestUri = request.getUri().toString();
        final Request.Method method = request.getMethod();

        final ApplicationLinkRequest applinkRequest = createApplinkRequest(requestUri, method); //create a request for AppLink
        if (request.hasEntity()) { //if there's a body
            applinkRequest.setRequestBody(request.getEntity()); //pass on the entity to AppLink
        }
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            applinkRequest.setHeader(header.getKey(), header.getValue()); //pass headers too
        }
        //make the call
        return applinkRequest.execute(new ApplicationLinkResponseHandler<Promise<Response>>() {
            // Reached when the link needs the user to authorize, so the call yields a rejected
            // promise carrying CredentialsRequiredException rather than a response.
            @Override
            public Promise<Response> credentialsRequired (final com.atlassian.sal.api.net.Response response) throws ResponseException {
                return Promises.rejected(new CredentialsRequiredException(applinkRequestFactory, "You are not " +
                        "authorized to see that resource"), Response.class);
            }

            @Override
            public Promise<Response> handle (final com.atlassian.sal.api.net.Response response) throws ResponseException {
                return Promises.promise(translateResponse(response));
            }
        });
    }

    private ApplicationLinkRequest createApplinkRequest(String requestUri, Request.Method method) throws CredentialsRequiredException {
        // Maps the method by constant name, so GET becomes MethodType.GET; a name with no matching
        // MethodType constant makes valueOf throw IllegalArgumentException, which execute turns
        // into a rejected promise.
        return applinkRequestFactory.createRequest(com.atlassian.sal.api.net.Request.MethodType.valueOf(method.name()), requestUri);
    }

    public void flushCacheByUriPattern(Pattern uriPattern) {
    }

    private DefaultResponse translateResponse(com.atlassian.sal.api.net.Response response) throws ResponseException {
        // The cap is 100 * 1024 * 1024 = 104,857,600 bytes, passed to DefaultResponse as its
        // maximum entity size.
        DefaultResponse rsp = new DefaultResponse(MAX_ENTITY_SIZE);
        rsp.setStatusCode(response.getStatusCode());
        rsp.setStatusText(response.getStatusText());
        Set<Map.Entry<String, String>> entries = response.getHeaders().entrySet();
        for (Map.Entry<String, String> entry : entries) {
            rsp.setHeader(entry.getKey(), entry.getValue());
        }
        // ISO-8859-1 maps each byte to exactly one char; when the helper returns null, the
        // response is left without an entity.
        String responseBody = ApplinkResponseHelper.getResponseBodyAsString(response, Charsets.ISO_8859_1);
        if (responseBody != null) {
            rsp.setEntity(responseBody);
        }
        return rsp;
    }

    /**
     * Nothing to release: the only state is the injected factory, which this class did not create.
     */
    @Override
    public void destroy() throws Exception {
        //empty
    }
}
