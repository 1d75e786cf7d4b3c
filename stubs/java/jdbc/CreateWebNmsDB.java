/*
 * Stand-in for the monitored server's own CreateWebNmsDB, which no registry serves. parseURL splits
 * a URL of the form jdbc:mysql://host[:port]/db into HOST and PORT, each set only when present.
 */
package jdbc;

import java.util.Properties;

public class CreateWebNmsDB
{
    public Properties parseURL(String url)
    {
        Properties prop = new Properties();
        String rest = url.substring(url.indexOf("//") + 2);
        int slash = rest.indexOf('/');
        String hostPort = slash < 0 ? rest : rest.substring(0, slash);
        int colon = hostPort.indexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        if(host.length() > 0)
        {
            prop.setProperty("HOST", host);
        }
        if(colon >= 0 && colon < hostPort.length() - 1)
        {
            prop.setProperty("PORT", hostPort.substring(colon + 1));
        }
        return prop;
    }
}
