/*
 * Collects the compliance result of each SecurityCheck together with the device's encryption
 * state, and carries them between processes as a Parcelable. Results live in a map keyed by
 * SecurityCheck; each is a PolicyPropertyStatus holding compliance, a value string and a
 * send-to-server flag. writeToParcel and CREATOR must agree on one fixed layout, and getHash
 * reuses that layout so equal contents give equal hashes.
 */
package com.dorbeno.policy;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbeno.api.BackendPersistentCommands.PolicyPropertyStatus;
import com.dorbeno.api.JsonSerializable;
import com.dorbeno.api.SecurityCheck;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.EncryptionStatus;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import static com.dorbeno.util.CsLogger.logDebug;

public class PolicyRequirements extends JsonSerializable implements Parcelable {
	
	private HashMap statusMap = new HashMap();
	public EncryptionStatus encryptionState;
	
	/**
	 * A check with no stored status counts as compliant, so an empty set passes every check.
	 */
	public boolean getSetting(SecurityCheck name) {
		if(statusMap.containsKey(name))
			return ((PolicyPropertyStatus)statusMap.get(name)).is_compliant;
		else
			return true;
	}
	
	/**
	 * Returns "false" if no status is stored for the specified SecurityCheck.
	 */
	public String getDeviceState(SecurityCheck name) {
      if(statusMap.get(name) == null) {
          return "false";
      }
      return ((PolicyPropertyStatus)statusMap.get(name)).value;
	}
	
	/**
	 * Stores the status of the specified SecurityCheck.
	 */
	public void setSetting(SecurityCheck name, boolean is_compliant, String value) {
		logDebug("PolicyRequirements", "name="+name+", is complaint="+is_compliant);
		statusMap.put(name, new PolicyPropertyStatus(name.toString(), value, is_compliant));
	}
	
	/**
	 * Stores the status of the specified SecurityCheck together with
	 * the flag telling whether it is sent to the server.
	 */
	public void setSetting(SecurityCheck name, boolean is_compliant, String value, boolean sendToServer) {
      logDebug("PolicyRequirements", "name="+name+", is complaint="+is_compliant+", sendToServer="+sendToServer);
      statusMap.put(name, new PolicyPropertyStatus(name.toString(), value, is_compliant, sendToServer));
    }

	/**
	 * Returns the statuses sorted by property name, which gives an order that does not depend on
	 * the hash map's iteration.
	 */
	public PolicyPropertyStatus[] getAllSettings() {
		PolicyPropertyStatus[] requirements = 
			(PolicyPropertyStatus[]) statusMap.values().toArray(new PolicyPropertyStatus[0] );
		Arrays.sort(requirements, new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				PolicyPropertyStatus p1 = (PolicyPropertyStatus)obj1;
				PolicyPropertyStatus p2 = (PolicyPropertyStatus)obj2;
				return (p1.property == null) ? -1 :
						p1.property.compareTo(p2.property);		
			}
		});
		return requirements;
	}
	
	/**
	 * Replaces all statuses; each property name must match a SecurityCheck constant or valueOf
	 * throws IllegalArgumentException, and when a name repeats the last entry wins.
	 */
	public void setAllSettings(PolicyPropertyStatus[] statusArray) {
		statusMap.clear();
		for(PolicyPropertyStatus req : statusArray) {
			statusMap.put( SecurityCheck.valueOf(req.property), req);
		}
	}
	
	/**
	 * True when every stored status is compliant, and also when none are stored.
	 */
	public boolean isValid() {
		for(Object status : statusMap.values() ) {
			if(!((PolicyPropertyStatus)status).is_compliant)
				return false;
		}

		return true;
	}
	
	/**
	 * SHA-1 hex of the marshalled parcel; because writeToParcel sorts the keys first, the same
	 * statuses and encryption state produce the same hash.
	 */
	public String getHash() {
		Parcel p = Parcel.obtain();
		writeToParcel(p, 0);
		String hash = CsUtils.sha1Hex(p.marshall());
		p.recycle();
		return hash;
	}
	
	/**
	 * Shows only six of the checks and needs encryptionState to be set, since its name() is read.
	 */
	@Override
	public String toString() {
		return "PolicyRequirements{" +
        "allowOffMarket=" + statusMap.get(SecurityCheck.allow_unknown_market_install) +
        ", allowProcessDebugging=" + statusMap.get(SecurityCheck.allow_process_debugging) +
        ", allowUsbDebugging=" + statusMap.get(SecurityCheck.usb_debugging)+
        ", encryption=" + statusMap.get(SecurityCheck.device_encryption) +
        ", rooted=" + statusMap.get(SecurityCheck.rooted_detection) + 
        ", deviceAdmin= " + statusMap.get(SecurityCheck.device_admin) +
        ", encryptionState= " + encryptionState.name() + "}";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Layout: the entry count, then for each entry the check name, compliance as 1 or 0, the value
	 * and the send flag as 1 or 0, ending with the literal marker encryptionState and the state's
	 * ordinal; keys are first sorted into enum declaration order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flag) {
		SecurityCheck[] keyArray = (SecurityCheck[])statusMap.keySet().toArray(new SecurityCheck[0]);
		Arrays.sort(keyArray);
		out.writeInt(keyArray.length);
		for(SecurityCheck key : keyArray) {
			out.writeString(key.name());
			if(((PolicyPropertyStatus)statusMap.get(key)).is_compliant) {
				out.writeInt(1);
			} else {
				out.writeInt(0);
			}
			out.writeString(((PolicyPropertyStatus)statusMap.get(key)).value);
			out.writeInt(((PolicyPropertyStatus)statusMap.get(key)).send_to_server ? 1 : 0);
		}
		out.writeString("encryptionState");
		out.writeInt(encryptionState.ordinal());
	}
	
	public static final Parcelable.Creator CREATOR = new Creator() {
		
		@Override
		public Object createFromParcel(Parcel parcel) {
			// Reads back exactly the writeToParcel layout; a missing marker means the reading has
			// fallen out of step and throws, and the ordinal indexes EncryptionStatus.values(), so
			// both sides need the same enum order.
			PolicyRequirements reqSet = new PolicyRequirements();
			int mapSize = parcel.readInt();
			for(int i = 0; i < mapSize; i++) {
				SecurityCheck key = SecurityCheck.valueOf(parcel.readString());
				boolean status = parcel.readInt() == 0 ? false : true;
				String value = parcel.readString();
				boolean send_to_server = parcel.readInt() == 1;
				reqSet.setSetting(key, status, value, send_to_server);
			}
			if(!"encryptionState".equals(parcel.readString())) {
              throw new RuntimeException("Expected encryption state");
            } else {
              reqSet.encryptionState = EncryptionStatus.values()[parcel.readInt()];
            }
			return reqSet;
		}
		
		@Override
		public Object[] newArray(int size) {
			return new PolicyRequirements[size];
		}
	};
	

}
