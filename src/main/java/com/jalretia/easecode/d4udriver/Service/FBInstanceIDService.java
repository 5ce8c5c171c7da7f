/*
 * Receives Firebase instance-ID token refreshes and reports the new FCM token to the backend.
 * onTokenRefresh reads the current token and hands it to updateFirebaseToken. That method pairs it
 * with the session token stored in SplashActivity.SharedPref and posts both through Api.Post. The
 * outcome is only logged, with no retry.
 */
package com.jalretia.easecode.d4udriver.Service;

import android.util.Log;

import com.jalretia.easecode.d4udriver.ClassHelper.Api;
import com.jalretia.easecode.d4udriver.ClassHelper.OnEventListener;
import com.jalretia.easecode.d4udriver.SplashActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FBInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FBInstanceIDService";

    public FBInstanceIDService() {
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        updateFirebaseToken(refreshedToken);
    }

    private void updateFirebaseToken(String deviceFCMToken) {
        // If no session token is stored, the default empty string is still sent, so the post goes
        // out with an empty token field.
        String token = SplashActivity.SharedPref.getString("token","");
        String param = "token="+token+"&fcm_token="+deviceFCMToken;
        new Api.Post(getApplicationContext(), new OnEventListener() {
            @Override
            public void onSuccess(Object object) {
                Log.d(TAG,"Update token: Success");
            }
            @Override
            public void onFailure(Exception e, Object object) {
                Log.d(TAG,"Update token: Failed");
            }
        }).execute("staff_user/driver/update_fcm_token",param,"parse");
    }
}
