/*
 * Checks that IPAccessFilter reads a list of CIDR ranges and single hosts, separated by spaces or
 * commas.
 */
package com.dalnorex.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IPAccessFilterTest {

    @Test
    public void matchesRangesAndBareHosts() throws Exception {
        IPAccessFilter filter = new IPAccessFilter("203.0.113.0/24 198.51.100.7");

        assertTrue(filter.performCheck("203.0.113.255"));
        assertFalse(filter.performCheck("203.0.112.255"));
        assertTrue(filter.performCheck("198.51.100.7"));
        assertFalse(filter.performCheck("198.51.100.6"));
        // A /0 prefix matches every address.
        assertTrue(new IPAccessFilter("0.0.0.0/0").performCheck("192.0.2.1"));
    }

    @Test
    public void letsLoopbackThroughAndSkipsMalformedParts() throws Exception {
        IPAccessFilter filter = new IPAccessFilter("not-an-address, 203.0.113.0/24");

        // Loopback passes though it isn't listed; the unreadable entry is skipped and the range
        // after it still applies.
        assertTrue(filter.performCheck("127.0.0.1"));
        assertTrue(filter.performCheck("203.0.113.9"));
        assertFalse(filter.performCheck("192.0.2.1"));
    }
}
