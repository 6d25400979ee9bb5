package com.dorbeno.policy;

import android.content.Context;
import android.content.Intent;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.PolicyProperties;
import com.dorbeno.api.PolicySettings;
import com.dorbeno.util.BaseReceiver;

public abstract class CSAPolicyManagerListener extends BaseReceiver
{
    public CSAPolicyManagerListener(Context pContext)
    {
        super(pContext, CSAPolicyManager.ACTION_NEW_POLICY_NAME);

        //Set up the policy client
        PolicyClient.createInstance(pContext, false);

        //Get the current version of the policy, if it exists
        DevicePolicy policy = PolicyClient.getInstance().getDevicePolicy();
        // Without a stored policy no initial callback is made; the first update comes from a
        // received intent.
        if(policy != null)
        {
            // This runs inside the superclass constructor, before subclass field initializers and
            // constructor bodies, so overrides must not rely on their own fields here.
            this.onPolicyChanged(policy.properties, policy.settings);
        }
    }
    
    @Override
    public void run()
    {       
        Intent intent = getIntent();
        
        //Extract the policy from the message;
        String propertiesString = intent.getStringExtra(CSAPolicyManager.POLICY_PROPERTIES_KEY);
        String settingsString = intent.getStringExtra(CSAPolicyManager.POLICY_SETTINGS_KEY);
        // Both parts are decoded before notifying, so the subscriber receives properties and
        // settings taken from the same intent.
        PolicyProperties properties = JsonProvider.deserialize(propertiesString, PolicyProperties.class);
        PolicySettings settings = JsonProvider.deserialize(settingsString, PolicySettings.class);
        
        //Notify of policy change
        this.onPolicyChanged(properties, settings);
    }
        
    /**
     * Called with the current policy on creation and whenever a new policy is received
     * @param properties
     * @param settings
     */
    protected abstract void onPolicyChanged(PolicyProperties properties, PolicySettings settings);    
}
