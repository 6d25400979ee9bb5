/*
 * Accepts a password when its String.length() is at least the minimum, so a minimum of zero or
 * less accepts any string, including an empty one.
 */
package com.dorbeno.ui.validators;

import com.dorbeno.util.CsLogger;

/**
 * Validates the length of the password.
 * 
 */
public final class LengthValidator implements IPasswordValidator {

  private int minimum;

  public LengthValidator(int minimum) {
      this.minimum = minimum;
  }

  @Override
  public boolean isValid(String password) {
      boolean isValid = (password.length() >= this.minimum);
    CsLogger.logVerbose("IPasswordValidator", "password length is  "+((isValid) ? "":"not")+" valid");

      return isValid;
  }

}
