/*
 * Checks the loader-package prefix helpers. The "dorbeno." prefix is added, recognised and
 * removed, "dorbeno2." is also recognised, and a name with "dorbeno" in the middle is neither
 * matched nor changed by stripping.
 */
package com.dorbeno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CsUtilsTest {

    @Test
    public void loaderPrefixIsAddedRecognisedAndStripped() {
        String loader = CsUtils.addDorbenoPrefix("com.acme.mail");
        assertEquals("dorbeno.com.acme.mail", loader);
        assertTrue(CsUtils.matchesDorbenoPrefix(loader));
        assertEquals("com.acme.mail", CsUtils.stripDorbenoPrefix(loader));
        assertTrue(CsUtils.matchesDorbenoPrefix("dorbeno2.com.acme.mail"));
        assertFalse(CsUtils.matchesDorbenoPrefix("com.dorbeno.mgmt"));
        assertEquals("com.dorbeno.mgmt", CsUtils.stripDorbenoPrefix("com.dorbeno.mgmt"));
    }
}
