/*
 * Checks, under Robolectric, that a freshly built PlusClient reports itself not connected and that
 * a connection-callbacks object registered on it is then reported as registered.
 */
package com.google.android.gms.plus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.GooglePlayServicesClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new client, as a +1 view holds one, on a device without Play services. */
@RunWith(RobolectricTestRunner.class)
public class PlusClientTest {
  @Test
  public void newClientAnswersAsNotConnectedAndKeepsItsCallbacks() {
    PlusClient client = new PlusClient();
    GooglePlayServicesClient.ConnectionCallbacks callbacks =
        new GooglePlayServicesClient.ConnectionCallbacks() {};
    // Nothing here has called connect, so the client must answer false.
    assertFalse(client.isConnected());
    client.registerConnectionCallbacks(callbacks);
    assertTrue(client.isConnectionCallbacksRegistered(callbacks));
  }
}
