/*
 * Fetches the current time in milliseconds since 1970 from NTP servers and returns the first
 * answer received. The hosts come from a semicolon-separated system property and are tried in
 * turn. Port and timeout also come from system properties and fall back to their defaults when a
 * value can't be parsed. If every server fails, the time of the local clock is returned with a
 * warning.
 */
package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NTPDateUtils {
    private final static EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    public static long getTimestamp() {
        String[] ntpServers = System.getProperty("url.ntp.server","ntp1.inrim.it;ntp2.inrim.it;time.google.com;time1.google.com;time2.google.com;pool.ntp.org").split(";");
        int port = 123;
        try {
            port = Integer.parseInt(System.getProperty("url.ntp.server.port","123"));
        } catch (NumberFormatException e) {
        }
        int timeout = 5000;
        try {
            // A non-integer value keeps 5000 ms, which is the receive wait applied to each server.
            timeout = Integer.parseInt(System.getProperty("url.ntp.server.timout","5000"));
        } catch (NumberFormatException e) {
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("ntp port is %d and timeout is %d msec",port, timeout));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
        sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
        // Hosts are tried in list order; a server that fails to resolve, times out or errors only
        // moves the loop on to the next host.
        for (String ntpServer: ntpServers) {
            try (DatagramSocket socket = new DatagramSocket()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("try get time from ntp %s", ntpServer));
                }
                socket.setSoTimeout(timeout);
                InetAddress inetAddress = InetAddress.getByName(ntpServer);
                // 48-byte NTP request: version 3, client mode
                byte[] buffer = new byte[48];
                buffer[0] = 27;
                DatagramPacket packet = new DatagramPacket(buffer, 48, inetAddress, port);
                socket.send(packet);
                // The reply is received into the same packet and buffer, overwriting the request
                // bytes.
                socket.receive(packet);
                // transmit timestamp: seconds since 1900 (bytes 40-43) and fraction (bytes 44-47)
                long seconds = (buffer[40] & 0xffL) << 24 | (buffer[41] & 0xffL) << 16
                        | (buffer[42] & 0xffL) << 8 | buffer[43] & 0xffL;
                long fraction = (buffer[44] & 0xffL) << 24 | (buffer[45] & 0xffL) << 16
                        | (buffer[46] & 0xffL) << 8 | buffer[47] & 0xffL;
                // 2208988800 is the number of seconds between the NTP epoch of 1900 and the Unix
                // epoch of 1970. The fraction counts units of 1/2^32 second, so a fraction of
                // 2147483648 adds 500 ms.
                long timeMillis = (seconds - 2208988800L) * 1000L + fraction * 1000L / 4294967296L;
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("NTP time is %s", sdf.format(new Date(timeMillis))));
                }
                return timeMillis;
            } catch (Exception e) {
                logger.error(String.format("%s server error %s", ntpServer, e.getMessage()), e);
            }
        }
        Date date = new Date();
        logger.warn(String.format("unable to get NTP time. Use system time: %s", sdf.format(date)));
        return date.getTime();
    }
}
