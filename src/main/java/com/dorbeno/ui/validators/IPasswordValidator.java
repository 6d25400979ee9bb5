package com.dorbeno.ui.validators;

/**
 * One passcode rule of the policy. PasscodeLayout ANDs all of them over the typed passcode.
 */
public interface IPasswordValidator {
    boolean isValid(String password);
}
