package dorbeno.api.samsung.mdm;

import com.dorbeno.api.Msg;

public class StartMdmInstallerServiceMsg extends Msg
{
}
