package com.prinevia.zdetection;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a peer's name once and stores it in WifiHelper.hostNameCache under cacheKey.
 */
final class HostNameResolver extends Thread
{
    final String hostName;
    final String cacheKey;

    HostNameResolver( final String hostName, final String cacheKey )
    {
        this.hostName = hostName;
        this.cacheKey = cacheKey;
    }

    @Override
    public void run()
    {
        String name = "";

        try {
            name = WifiHelper.queryNetbiosName(hostName);
        }  catch (Exception ex) //ignore this error since this value is not mandatory
        {
            final String message = "Exception resolving netbios for " + hostName;
        }


        // Falls back to a reverse lookup when the NetBIOS query gives no name or fails. That
        // lookup returns the literal address when no name is found.
        if( name == null || name.trim().equals("") )
        {
            try {
                name = InetAddress.getByName(this.hostName).getHostName();
            } catch (Exception ex) //ignore this error since this value is not mandatory
            {
            }
        }

        // No entry is cached here, so the next getHostName call for this key starts a new
        // resolver.
        if (name == null) {
            return;
        }

        // Create a Pattern object
        Pattern r = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

        // Now create matcher object.
        Matcher m2 = r.matcher(name);

        // check if the host name is not the ip address
        String hostName;
        // A result equal to the queried address, or one shaped like any dotted IPv4 address,
        // counts as no name and is cached as "".
        if(name.equals(this.hostName)) {

            hostName = "";
        } else {
            if(m2.matches()){
                hostName = "";
            }else {
                hostName = name;
            }
        }

        WifiHelper.hostNameCache.put(this.cacheKey, hostName);
    }
}
