// Replaces the REST client's Transition.
package com.atlassian.jira.rest.client.api.domain;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.codehaus.jettison.json.JSONObject;

/**
 * Reads id, name and fields from the raw JSON on every call, while the library's Transition is
 * built from an already parsed name, id and fields.
 */
public class Transition
{
    public static class Field
    {
        private final String id;
        private final JSONObject json;

        public Field(String id, JSONObject json)
        {
            this.id = id;
            this.json = json;
        }

        public String getId()
        {
            return id;
        }

        public String getType()
        {
            return json.optJSONObject("schema").optString("type");
        }

        public boolean isRequired()
        {
            return json.optBoolean("required");
        }
    }

    private final JSONObject json;

    public Transition(JSONObject json)
    {
        this.json = json;
    }

    public int getId()
    {
        return json.optInt("id");
    }

    public String getName()
    {
        return json.optString("name");
    }

    public Iterable<Field> getFields()
    {
        List<Field> fields = Lists.newArrayList();
        JSONObject fieldsJson = json.optJSONObject("fields");
        for (@SuppressWarnings("unchecked") Iterator<String> it = fieldsJson.keys(); it.hasNext(); )
        {
            String id = it.next();
            fields.add(new Field(id, fieldsJson.optJSONObject(id)));
        }
        return fields;
    }
}
