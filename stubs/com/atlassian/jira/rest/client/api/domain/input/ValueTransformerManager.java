// Replaces the REST client's ValueTransformerManager.
package com.atlassian.jira.rest.client.api.domain.input;

import com.google.common.collect.Lists;

import java.util.List;

public class ValueTransformerManager
{
    private final List<ValueTransformer> transformers = Lists.newArrayList();

    public ValueTransformerManager registerTransformer(ValueTransformer transformer)
    {
        transformers.add(transformer);
        return this;
    }

    public Object apply(Object from)
    {
        for (ValueTransformer transformer : transformers)
        {
            Object value = transformer.apply(from);
            if (value != ValueTransformer.CANNOT_HANDLE)
            {
                return value;
            }
        }
        throw new IllegalArgumentException("No transformer can handle " + from);
    }
}
