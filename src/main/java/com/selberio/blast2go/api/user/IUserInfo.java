package com.selberio.blast2go.api.user;

/**
 * The user of Blast2GO, as the application knows it.
 */
public interface IUserInfo {

    /**
     * Returns the key of the user's subscription, which the Service Cloud
     * bills.
     * 
     * @return subscription key
     */
    String getSubscriptionKey();

}
