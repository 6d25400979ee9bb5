/*
 * A Msg carrying a requirements JSON string and an action string, set either through the
 * two-argument constructor or directly on the public fields.
 */
package dorbeno.api.policy;

import com.dorbeno.api.Msg;

public class PolicyViolationNet extends Msg
{
    public PolicyViolationNet()
    {
        super();
    }

    public PolicyViolationNet(String requirements, String action)
    {
        super();
        this.requirements = requirements;
        this.action = action;
    }

    /**
     * The device requirements as JSON.
     */
    public String requirements;
    public String action;
}
