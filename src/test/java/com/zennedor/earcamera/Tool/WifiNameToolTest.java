/*
 * Checks the camera-name rule with examples: AISEE or LIFECAM in any letter case and any position
 * passes, while an unrelated name, the word split by a space, or null fails.
 */
package com.zennedor.earcamera.Tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The camera name rule used for both Wi-Fi SSIDs and Bluetooth names. */
public class WifiNameToolTest {

    @Test
    public void acceptsAiseeOrLifecamAnywhereInAnyCase() {
        assertTrue(WifiNameTool.is_production_name("AISEE_5678"));
        assertTrue(WifiNameTool.is_production_name("lifecam-01"));
        assertTrue(WifiNameTool.is_production_name("My_AiSee"));
        assertTrue(WifiNameTool.is_production_name("xLIFECAMx"));
        assertFalse(WifiNameTool.is_production_name("HomeNet"));
        assertFalse(WifiNameTool.is_production_name("AI SEE"));
        assertFalse(WifiNameTool.is_production_name(null));
    }
}
