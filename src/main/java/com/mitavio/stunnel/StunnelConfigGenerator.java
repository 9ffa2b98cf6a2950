/*
 * Writes a fresh stunnel client configuration into the cache directory: global options naming the
 * pid and certificate paths, then two numbered sections that share one PSK secrets file. The first
 * section accepts on port 4000 and forwards to a stunnel server picked at random from Storage; the
 * second accepts on port 4500 and forwards to localhost:2414. Any IOException is printed and not
 * rethrown, so callers cannot tell whether the file was written.
 */
package com.mitavio.stunnel;

import android.content.Context;

import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.Server;
import de.blinkt.openvpn.Storage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class StunnelConfigGenerator {
    private static String CONF_HEADER = "[conf_header_%d]\n";
    /**
     * The two %s slots take the pid path first and the certificate path second, matching the
     * argument order in generate.
     */
    private static String HEADER = "foreground=yes\n" +
            "socket=l:TCP_NODELAY=1\n" +
            "socket=r:TCP_NODELAY=1\n" +
            "pid = %s\n" +
            "cert=%s\n" +
            "client=yes\n";

    public static void generate(Context context) {
        try {

            File userConnFile = new File(context.getCacheDir(), "stunnel.conf");
            // Deleting first means a write failure below leaves no earlier configuration in place.
            if (userConnFile.exists()) {
                userConnFile.delete();
            }

            String certPath = new File(context.getCacheDir(), "stunnel.sar").getCanonicalPath();
            String pidPath = new File(context.getCacheDir(), "pid").getCanonicalPath();

            String header = String.format(HEADER, pidPath, certPath);


            StringBuilder confParameters = new StringBuilder()
                    .append(header);

            int count = 0;


            Server server = random(new Storage(context).getStunnelServers());
            confParameters.append(String.format(CONF_HEADER, count))
                    .append(String.format("accept=0.0.0.0:%d\n", 4000))
                    .append(String.format("connect=%s:%s\n", server.host, server.port));


            File file = new File(context.getCacheDir(), "psk1.txt");
            // An existing secrets file is kept as it is; only a missing one gets the default
            // entry.
            if(!file.exists()){
                Helper.writeStringToFileOrThrow("test1:PSK_SECRET_PLACEHOLDER", file);
            }
            confParameters.append(String.format("PSKsecrets = %s\n", file.getAbsolutePath()));



            // second tunnel to the local service
            String localHost = "localhost";
            int localport = 2414;
            // The pre-increment names this section conf_header_1, distinct from the first
            // section's conf_header_0.
            confParameters.append(String.format(CONF_HEADER, ++count))
                    .append(String.format("accept=0.0.0.0:%d\n", 4500))
                    .append(String.format("connect=%s:%s\n", localHost, localport))
                    .append(String.format("PSKsecrets = %s\n", file.getAbsolutePath()));

            File confFile = new File(context.getCacheDir(), "stunnel.conf");
            Helper.writeStringToFileOrThrow(confParameters.toString(), confFile);
        } catch (IOException ioError) {
            ioError.printStackTrace();
        }
    }

    /**
     * The list must not be empty, since nextInt(0) throws IllegalArgumentException.
     */
    private static Server random(List<Server> servers) {
        int size = servers.size();
        Random random = new Random();
        return servers.get(random.nextInt(size));
    }
}
