/*
 * Tests how Storage parses the comma-separated stunnel server list and how StunnelConfigGenerator
 * writes stunnel.conf from it. The first test shows that an entry without a port is dropped,
 * spaces around entries are trimmed, and a blank list falls back to a localhost entry that is also
 * written to the stunnel_server file. The second test checks the two sections of the generated
 * config and that an existing PSK file keeps its content.
 */
package de.blinkt.openvpn;

import static de.blinkt.openvpn.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitavio.stunnel.StunnelConfigGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    private static String read(File file) throws Exception {
        // Reads the whole file in the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void stunnelListSkipsBadEntriesAndFallsBackToPreferences() throws Exception {
        Storage storage = new Storage(app());
        storage.setStunnelServers("a.example:1, b.example:2,c");
        // A TreeSet sorts the pairs, so the check does not depend on the list's order.
        Set<String> servers = new TreeSet<>();
        for (Server server : storage.getStunnelServers()) servers.add(server.host + ":" + server.port);
        assertEquals("[a.example:1, b.example:2]", servers.toString());

        // Spaces only, so there is no valid entry and the fallback applies.
        storage.setStunnelServers("  ");
        List<Server> fallback = storage.getStunnelServers();
        assertEquals(1, fallback.size());
        assertEquals("localhost", fallback.get(0).host);
        assertEquals("localhost:443", read(new File(app().getFilesDir(), "stunnel_server")));
    }

    @Test
    public void stunnelConfigHasTwoSectionsAndKeepsThePskFile() throws Exception {
        new Storage(app()).setStunnelServers("box.example:443");
        File psk = new File(app().getCacheDir(), "psk1.txt");
        // Written before generate runs, so the test can see whether generate touched the file.
        Helper.writeStringToFileOrThrow("kept:secret", psk);
        StunnelConfigGenerator.generate(app());

        String conf = read(new File(app().getCacheDir(), "stunnel.conf"));
        String pskLine = "PSKsecrets = " + psk.getAbsolutePath() + "\n";
        // The first section connects to the stored server and the second to localhost:2414, and
        // both name the same PSK file.
        assertTrue(conf, conf.contains("[conf_header_0]\naccept=0.0.0.0:4000\nconnect=box.example:443\n" + pskLine
                + "[conf_header_1]\naccept=0.0.0.0:4500\nconnect=localhost:2414\n" + pskLine));
        assertTrue(conf.startsWith("foreground=yes\n"));
        assertEquals("kept:secret", read(psk));
    }
}
