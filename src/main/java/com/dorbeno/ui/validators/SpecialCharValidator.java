package com.dorbeno.ui.validators;

import com.dorbeno.util.CsLogger;

/**
 * Validates the number of special characters in the password.
 * If the minimum is met this class returns true, else false.
 * 
 *
 */
public final class SpecialCharValidator implements IPasswordValidator {

  private final int minimum;

  /**
   * Creates a new special character validator with a minimum number of characters.
   * 
   * @param numberOfSpecialChars The minimum number of special characters required.
   */
  public SpecialCharValidator(final int numberOfSpecialChars) {
      super();
      this.minimum = numberOfSpecialChars;
  }

  @Override
  public boolean isValid(final String password) {
      int numFound = 0;
      for (char c : password.toCharArray()) {
          // Only these ten characters count. Characters such as '-', '_', '.' or a space do not.
          // For example, "a!b#" holds two and passes a minimum of 2. A null password throws
          // NullPointerException.
          if ("!@#$%^&*()".contains(String.valueOf(c))) {
              ++numFound;
          }
      }
    boolean isValid =  (numFound >= this.minimum);
    CsLogger.logVerbose("IPasswordValidator", "special case, is valid = "+isValid);
    return isValid;
  }

}
