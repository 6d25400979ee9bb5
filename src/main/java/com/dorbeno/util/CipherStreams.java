/*
 * Wraps a stream in AES encryption or decryption with a caller-supplied key, using the provider's
 * default mode and padding for plain "AES". A setup failure, such as a key that is not 16, 24 or
 * 32 bytes, surfaces as a RuntimeException.
 */
package com.dorbeno.util;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public final class CipherStreams
{
  public static OutputStream encryptStream(OutputStream out, byte[] key)
  {
    try
    {
      Cipher cipher = Cipher.getInstance("AES");
      SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
      // Mode 1 is Cipher.ENCRYPT_MODE and 2 is DECRYPT_MODE; the returned stream must be closed to
      // write the final block.
      cipher.init(1, keySpec);

      return new CipherOutputStream(out, cipher);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static InputStream decryptStream(InputStream in, byte[] key)
  {
    try
    {
      Cipher cipher = Cipher.getInstance("AES");
      SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
      cipher.init(2, keySpec);

      return new CipherInputStream(in, cipher);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
