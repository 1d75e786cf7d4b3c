package com.adventnet.appmanager.util;

import java.util.ResourceBundle;

/**
 * Looks up the alert mail's fixed wording by key in the ApplicationResources bundle shipped on
 * the classpath.
 */
public class FormatUtil
{
    private static final ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");

    public static String getString(String key)
    {
        return bundle.getString(key);
    }
}
