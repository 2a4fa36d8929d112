// Stand-in for the Facebook SDK's LoginResult (a sign-in service): the local sign-in's result; the
// app reads the token from AccessToken.getCurrentAccessToken().
package com.facebook.login;

public class LoginResult {
}
