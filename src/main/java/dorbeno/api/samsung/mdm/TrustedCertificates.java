package dorbeno.api.samsung.mdm;

/**
 * Signing certificates (Signature.toCharsString()) trusted by the app: [0] development, [1] release,
 * [2] the second brand. The maker's certificates are not part of this tree, so every entry is null
 * and no signature matches one.
 */
public final class TrustedCertificates
{
    public static final String[] certificates = new String[3];
}
