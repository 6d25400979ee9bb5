package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message reporting progress as a current count out of a total.
 */
public class QueryAppsProgressMsg extends Msg
{
    public QueryAppsProgressMsg()
    {
        super();
    }

    /**
     * Values are stored unchecked: (3, 10) means three of ten, and 3 * 100 / 10 gives 30 percent,
     * but only if the receiver first guards against a total of 0.
     */
    public QueryAppsProgressMsg(int current, int total)
    {
        super();
        this.current_progress = current;
        this.total_progress = total;
    }

    public int current_progress;
    public int total_progress;
}
