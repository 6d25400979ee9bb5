package dorbeno.api.samsung.mdm;

import com.dorbeno.api.Msg;

public class MdmServiceConnected extends Msg
{
}
