/*
 * Message carrying an encoded passcode string and its expiration date, both null under the
 * no-argument constructor.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

import java.util.Date;

public class SandboxSavePasscode extends Msg
{
    public SandboxSavePasscode()
    {
        super();
    }

    public SandboxSavePasscode(String enc_pass, Date passcode_expiration)
    {
        super();
        this.enc_pass = enc_pass;
        this.passcode_expiration = passcode_expiration;
    }

    public String enc_pass;
    /**
     * The Date is stored by reference, so later changes the sender makes to that object show
     * through this field.
     */
    public Date passcode_expiration;
}
