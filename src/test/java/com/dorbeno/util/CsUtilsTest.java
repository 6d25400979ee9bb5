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

    @Test
    public void passcodeHashVerifiesOnlyItsPasscode() {
        String hashed = CsUtils.resolveName("1234");
        assertTrue(hashed, hashed.startsWith("$6$"));
        assertEquals("---", CsUtils.maskHash(hashed));
        assertTrue(CsUtils.isSameEntry("1234", hashed));
        assertFalse(CsUtils.isSameEntry("1235", hashed));
    }
}
