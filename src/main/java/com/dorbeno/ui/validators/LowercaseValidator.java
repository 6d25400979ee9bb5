package com.dorbeno.ui.validators;

import com.dorbeno.util.CsLogger;

/**
 * Passes when the password has at least minimum lowercase characters. A minimum of zero or less
 * accepts any password, even an empty one. A null password throws NullPointerException.
 */
public final class LowercaseValidator implements IPasswordValidator {

  private final int minimum;

  /**
   * Creates a new lowercase character validator that validates that passwords contain at least the
   * number of the given lowercase characters.
   * 
   * @param numberOfLowercaseChars The minimum number of lowercase characters required in a
   *          password.
   */
  public LowercaseValidator(final int numberOfLowercaseChars) {
    super();
    this.minimum = numberOfLowercaseChars;
  }

  @Override
  public boolean isValid(final String password) {
    int numFound = 0;
    for (char c : password.toCharArray()) {
      // Counts lowercase letters of any script, not only a to z. For example, "abC" counts 2.
      if (Character.isLowerCase(c)) {
        ++numFound;
      }
    }
    boolean isValid = (numFound >= this.minimum);
    CsLogger.logVerbose("IPasswordValidator", "lowercase, isvalid = "+isValid);
    return isValid;
  }

}
