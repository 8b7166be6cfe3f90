package org.ixsaro.wavesound;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * The app's messaging service, registered in the manifest. MainActivity logs its topic
 * subscription under its tag.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    static final String TAG = "MyFirebaseMsgService";
}
