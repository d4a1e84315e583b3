// Replaces the REST client's Comment.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import org.joda.time.DateTime;

public class Comment
{
    private final String body;

    public Comment(URI self, String body, User author, User updateAuthor, DateTime creationDate, DateTime updateDate,
                   Object visibility, Long id)
    {
        // Only the body is kept in this stub; the library's Comment keeps every constructor
        // argument and exposes it.
        this.body = body;
    }

    public String getBody()
    {
        return body;
    }
}
