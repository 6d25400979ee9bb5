package com.dorbeno.util;

import org.apache.commons.codec.digest.Crypt;

/**
 * Passcode hashing in crypt(3) form. A null salt picks a random SHA-512 ("$6$") salt.
 */
final class StringHelper {

    static String resolveName(String name, String salt) {
        return Crypt.crypt(name, salt);
    }

    /**
     * True when hashing name with the salt held in hashed gives hashed again.
     */
    static boolean isSameEntry(String name, String hashed) {
        return hashed != null && hashed.equals(Crypt.crypt(name, hashed));
    }
}
