// Stands in for the host's Logs.
package com.cenqua.fisheye.logging;

import org.apache.log4j.Logger;

public class Logs
{
    public static final Logger APP_LOG = Logger.getLogger("app");
}
