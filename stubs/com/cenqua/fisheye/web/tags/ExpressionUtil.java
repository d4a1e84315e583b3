// Stands in for the host's ExpressionUtil.
package com.cenqua.fisheye.web.tags;

import com.google.common.html.HtmlEscapers;

public class ExpressionUtil
{
    public static String escapeString(String text)
    {
        return HtmlEscapers.htmlEscaper().escape(text);
    }
}
