// Stands in for the host's application link: properties in memory, requests over HTTP as its user.
package standin;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.auth.Anonymous;
import com.atlassian.applinks.api.auth.AuthenticationProvider;
import com.atlassian.applinks.api.auth.types.TrustedAppsAuthenticationProvider;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class StandInApplicationLink implements ApplicationLink
{
    private final String name;
    private final URI url;
    private final String user;
    private final boolean trusted;
    private final Map<String, Object> properties = Maps.newHashMap();

    public StandInApplicationLink(String name, URI url, String user, boolean trusted)
    {
        this.name = name;
        this.url = url;
        this.user = user;
        this.trusted = trusted;
    }

    public String getName()
    {
        return name;
    }

    public URI getDisplayUrl()
    {
        return url;
    }

    public URI getRpcUrl()
    {
        return url;
    }

    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    public Object putProperty(String key, Object value)
    {
        return properties.put(key, value);
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory()
    {
        return createRequestFactory(user);
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<? extends AuthenticationProvider> providerClass)
    {
        if (providerClass == Anonymous.class)
        {
            return createRequestFactory(null);
        }
        return providerClass == TrustedAppsAuthenticationProvider.class && trusted ? createRequestFactory(user) : null;
    }

    private ApplicationLinkRequestFactory createRequestFactory(final String requestUser)
    {
        return new ApplicationLinkRequestFactory()
        {
            public ApplicationLinkRequest createRequest(Request.MethodType methodType, String requestUrl)
            {
                return new Exchange(methodType, url.resolve(requestUrl), requestUser);
            }
        };
    }

    private static class Exchange implements ApplicationLinkRequest, Response
    {
        private final Request.MethodType methodType;
        private final URI uri;
        private final String user;
        private final Map<String, String> requestHeaders = Maps.newLinkedHashMap();
        private final Map<String, String> responseHeaders = Maps.newLinkedHashMap();
        private String requestBody;
        private int statusCode;
        private String statusText;
        private InputStream responseBody;

        Exchange(Request.MethodType methodType, URI uri, String user)
        {
            this.methodType = methodType;
            this.uri = uri;
            this.user = user;
        }

        public void setRequestBody(String requestBody)
        {
            this.requestBody = requestBody;
        }

        public void setHeader(String name, String value)
        {
            requestHeaders.put(name, value);
        }

        public <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException
        {
            try
            {
                HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setRequestMethod(methodType.name());
                for (Map.Entry<String, String> header : requestHeaders.entrySet())
                {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (user != null)
                {
                    // The link's user goes out as Basic credentials with an empty password, where
                    // a real application link authenticates through its configured authentication
                    // provider.
                    byte[] credentials = (user + ":").getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials));
                }
                if (requestBody != null)
                {
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
                statusCode = connection.getResponseCode();
                statusText = connection.getResponseMessage();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                {
                    if (header.getKey() != null)
                    {
                        responseHeaders.put(header.getKey(), header.getValue().get(0));
                    }
                }
                responseBody = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                return statusCode == 401 ? responseHandler.credentialsRequired(this) : responseHandler.handle(this);
            }
            catch (IOException e)
            {
                throw new ResponseException(e);
            }
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public String getStatusText()
        {
            return statusText;
        }

        public Map<String, String> getHeaders()
        {
            return responseHeaders;
        }

        public InputStream getResponseBodyAsStream()
        {
            return responseBody;
        }
    }
}
