// Stand-in for the Facebook SDK's LoginButton (a sign-in service): a click signs in at once with
// the local access token of the JVM setting facebook_test_token when it is set and not empty, or else of
// the string resource of that name, and hands the result to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = getResources().getIdentifier("facebook_test_token", "string",
                        getContext().getPackageName());
                String token = System.getProperty("facebook_test_token", "");
                AccessToken.setCurrentAccessToken(new AccessToken(token.isEmpty() ? getResources().getString(id) : token));
                if (callback != null) {
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        Log.i("LoginButton", "read permissions granted: " + Arrays.toString(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
