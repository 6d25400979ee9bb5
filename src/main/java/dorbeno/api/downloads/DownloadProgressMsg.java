package dorbeno.api.downloads;

import com.dorbeno.api.Msg;

/**
 * Equal when package, progress and max are equal, so a receiver can drop a report that repeats
 * the last one.
 */
public class DownloadProgressMsg extends Msg
{
    public String packageName;
    public int progress;
    public int max;

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof DownloadProgressMsg))
            return false;
        DownloadProgressMsg other = (DownloadProgressMsg) o;
        return progress == other.progress && max == other.max
                && (packageName == null ? other.packageName == null : packageName.equals(other.packageName));
    }

    @Override
    public int hashCode()
    {
        return (packageName == null ? 0 : packageName.hashCode()) * 31 * 31 + progress * 31 + max;
    }
}
