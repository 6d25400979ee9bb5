package com.dorbeno.ui.validators;

import com.dorbeno.util.CsLogger;

/**
 * Passes when the password has at least minimum digits. For example, "a1b2" holds two and passes a
 * minimum of 2. A minimum of zero or less accepts every password.
 */
public final class DigitValidator implements IPasswordValidator {

  private final int minimum;

  /**
   * Creates a new digit character validator that validates that passwords contain at least the
   * number of the given digit characters.
   * 
   * @param numberOfDigitChars The minimum number of digit characters required in a password.
   */
  public DigitValidator(final int numberOfDigitChars) {
    super();
    this.minimum = numberOfDigitChars;
  }

  @Override
  public boolean isValid(final String password) {
    int numFound = 0;
    for (char c : password.toCharArray()) {
      // Counts digits of any script, not only 0 to 9.
      if (Character.isDigit(c)) {
        ++numFound;
      }
    }
    boolean isValid = (numFound >= this.minimum);
    CsLogger.logVerbose("IPasswordValidator", "numeric, isvalid = "+isValid);
    return isValid;
  }

}
