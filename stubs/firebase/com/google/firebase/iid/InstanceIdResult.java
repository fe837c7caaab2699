/*
 * Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid is not served on
 * Maven Central). Written from its callers: the result of FirebaseInstanceId.getInstanceId(),
 * read for its push token.
 */
package com.google.firebase.iid;

/**
 * Declares only getToken; Firebase's InstanceIdResult also has getId for the instance ID.
 */
public interface InstanceIdResult {

    String getToken();
}
