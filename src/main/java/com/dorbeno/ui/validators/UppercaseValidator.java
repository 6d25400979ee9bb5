package com.dorbeno.ui.validators;

import com.dorbeno.util.CsLogger;

/**
 * Validates whether the password contains at least the minimum number of uppercase values.
 * 
 *
 */
public final class UppercaseValidator implements IPasswordValidator {

  private final int minimum;

  /**
   * Creates a new uppercase character validator that validates that passwords contain at least the
   * number of the given uppercase characters
   * 
   * @param numberOfUppercaseChars The minimum number of uppercase characters required in a
   *          password.
   */
  public UppercaseValidator(final int numberOfUppercaseChars) {
    super();
    this.minimum = numberOfUppercaseChars;
  }

  @Override
  public boolean isValid(final String password) {
    int numFound = 0;
    for (char c : password.toCharArray()) {
      // Counts uppercase letters of any script, not only A to Z. For example, "AbC" counts 2 and
      // passes a minimum of 2. A minimum of zero or less accepts every password, and a null
      // password throws NullPointerException.
      if (Character.isUpperCase(c)) {
        ++numFound;
      }
    }
    boolean isValid = (numFound >= this.minimum);
    CsLogger.logVerbose("IPasswordValidator", "uppercase, isvalid = "+isValid);
    return isValid;
  }

}
