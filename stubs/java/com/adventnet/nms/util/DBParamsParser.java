/*
 * Stand-in for the monitored server's own DBParamsParser, which no registry serves. It reads
 * database_params.conf as a properties file whose url key holds the JDBC URL.
 */
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class DBParamsParser
{
    private String url;

    public static DBParamsParser getInstance(File conf) throws IOException
    {
        Properties props = new Properties();
        try(FileInputStream in = new FileInputStream(conf))
        {
            props.load(in);
        }
        DBParamsParser parser = new DBParamsParser();
        parser.url = props.getProperty("url");
        return parser;
    }

    public String getURL()
    {
        return url;
    }
}
