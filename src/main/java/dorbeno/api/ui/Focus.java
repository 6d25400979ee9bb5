package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message carrying an activity string and a flag; the constructor stores its focus argument in the
 * field on.
 */
public class Focus extends Msg
{
    public Focus()
    {
        super();
    }

    public Focus(String activity, boolean focus)
    {
        super();

        this.activity = activity;
        this.on = focus;
    }

    public String activity;
    public boolean on;
}
