package com.dorbeno.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dorbeno.api.CSAWifiConfig;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.WifiConfigurationManager;

import java.util.Date;

public final class WifiHistory
{
  /**
   * Stores the time in epoch ms only when the current SSID exactly equals a policy Wi-Fi config's
   * ssid. The key is the SSID without the quotes getSSID puts around it, overwritten on each call.
   */
  public static void recordCurrentWifi(Context paramContext)
  {
    WifiInfo wifiInfo = ((WifiManager)paramContext.getSystemService("wifi")).getConnectionInfo();
    if ((wifiInfo != null) && (!TextUtils.isEmpty(wifiInfo.getSSID())))
    {
      String str = wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
      boolean bool = false;
      CSAWifiConfig[] arrayOfCSAWifiConfig = WifiConfigurationManager.getWifiConfigs(PolicyClient.getInstance().getProperties());
      int i = arrayOfCSAWifiConfig.length;
      for (int j = 0; j < i; j++)
      {
        if (arrayOfCSAWifiConfig[j].ssid.equals(str))
        {
          bool = true;
          break;
        }
      }
      if (bool)
      {
        paramContext.getSharedPreferences("wifi_history", 0).edit().putLong(str, new Date().getTime()).commit();
        CsLogger.logVerbose("WifiHistory", "recordCurrentWifi " + str + " " + System.currentTimeMillis());
      }
    }
  }
}
