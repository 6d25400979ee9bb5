/*
 * Works through the managed-package list from PolicyServices, uninstalling each entry through the
 * MDM proxy and rebuilding the list after every attempt. skipped indexes the first entry not yet
 * given up on. A successful uninstall leaves the index in place, since the reloaded list is
 * expected to have lost that entry, while a failure moves past it. Every attempt is followed by a
 * two-second pause.
 */
package com.dorbeno.mdm;

import android.content.Intent;

import com.dorbeno.policy.InstallCommand;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.LoggingActivity;
import com.dorbeno.util.LoggingIntentService;

public class MdmSafeUnInstallService extends LoggingIntentService {
    private static String serviceName = "mdm safe uninstall service";
    private PolicyServices installQueue;

    public MdmSafeUnInstallService() {
        super(serviceName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CsLogger.logVerbose("MdmSafeUnInstallService", "onHandleIntent:" + LoggingActivity.dumpIntent(intent));
        installQueue = new PolicyServices(this);

        // Used only in log lines.
        int counter = 0;
        int skipped = 0;
        // The loop ends when the reloaded list holds only entries that were skipped. An entry whose
        // uninstall fails, or whose op is not UNINSTALL, is skipped on later passes.
        while (installQueue.getManagedPackages().size() > skipped) {
            CsLogger.logVerbose("MdmSafeUnInstallService", "handling commands counter :" + counter);
            ++counter;
            // Pull the next install command
            CsLogger.logVerbose("MdmSafeUnInstallService", "handle next uninstall");
            // Reads the first entry not yet skipped, so earlier failures are passed over.
            InstallCommand installCommand = installQueue.getManagedPackages().get(skipped);
            CsLogger.logVerbose("MdmSafeUnInstallService", "next install command = " + installCommand);
            boolean success = false;
            switch (installCommand.op) {
                case UNINSTALL:
                    // Only a return of 1 counts as success.
                    success = MdmProxy.getInstance().uninstallPackage(installCommand.installPkg) == 1;
                    CsLogger.logVerbose("MdmSafeUnInstallService", "uninstalling: " + installCommand + " with success :" + String.valueOf(success));
                    break;
                default:
                    CsLogger.logErrorPlain("MdmSafeUnInstallService", "unknown install command op : " + installCommand);
                    break;
            }
            // For example, with two entries where the first fails, skipped becomes 1 and the next
            // pass tries the second.
            if (!success) {
                ++skipped;
            }
            CsLogger.logVerbose("MdmSafeUnInstallService", "safety sleep for 2 seconds");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                CsLogger.logVerboseWithThrowable("MdmSafeUnInstallService", "error sleeping: ", e);
            }
            CsLogger.logVerbose("MdmSafeUnInstallService", "done sleeping");

            // Reload the install queue
            installQueue = new PolicyServices(this);
        } // ends command handling loop
        stopSelf();
    }
}
