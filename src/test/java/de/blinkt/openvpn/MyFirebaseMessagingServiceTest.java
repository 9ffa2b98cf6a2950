/*
 * Checks that a pushed kireedam_mandatory_version value is stored as the mandatory version only
 * when it parses as a number.
 */
package de.blinkt.openvpn;

import static de.blinkt.openvpn.TestHost.app;
import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void pushedMandatoryVersionIsStoredWhenNumeric() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("kireedam_mandatory_version", "7001")));
        assertEquals(7001, new Storage(app()).getMandatoryVersion());
        // "soon" does not parse, so the 7001 from the first push is kept.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("kireedam_mandatory_version", "soon")));
        assertEquals(7001, new Storage(app()).getMandatoryVersion());
    }
}
