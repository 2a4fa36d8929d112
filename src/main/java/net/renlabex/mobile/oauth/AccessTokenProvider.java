/*
 * Fetches an OAuth access token with a plain HTTP POST instead of the request-and-exchange flow
 * that the signpost provider normally uses. The consumer must already hold a token and a token
 * secret. The POST body carries only the token and the given user id, and an I/O failure is
 * returned as null rather than thrown.
 */
package net.renlabex.mobile.oauth;

import java.io.IOException;

import net.renlabex.mobile.http.HttpRequestInfo;
import net.renlabex.mobile.http.util.HttpHelper;
import net.renlabex.mobile.http.util.HttpRequestWrapper;
import net.renlabex.mobile.http.util.HttpResponse;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class AccessTokenProvider extends DefaultOAuthProvider {

    /**
     * This is a separate target URL for requestAccessToken and is not the access-token endpoint
     * handed to the superclass.
     */
    private String accessTokenUrl;


    public AccessTokenProvider(String requestTokenUrl, String accessTokenEndpoint, String authorizationUrl, String accessTokenUrl) {

        super(requestTokenUrl, accessTokenEndpoint, authorizationUrl);
        this.accessTokenUrl = accessTokenUrl;
    }

    /**
     * Synchronized, so at most one access-token request per provider instance runs at a time.
     */
    public synchronized HttpResponse<String> requestAccessToken(OAuthConsumer consumer, String userId)
            throws OAuthMessageSignerException, OAuthNotAuthorizedException,
            OAuthExpectationFailedException,
            OAuthCommunicationException {


        // The secret is only checked for presence here and is never sent in the request.
        if (consumer.getToken() == null || consumer.getTokenSecret() == null) {
            throw new OAuthExpectationFailedException("Authorized request token or token secret not set. Did you retrieve an authorized request token before?");
        }


        HttpRequestInfo request = new HttpRequestWrapper(accessTokenUrl, HttpHelper.HttpMethod.POST);

        request.addBodyParam(OAuth.OAUTH_TOKEN, consumer.getToken());
        // The caller's user id is sent under the "access_token" parameter name.
        request.addBodyParam("access_token", userId);


        HttpResponse<String> response = null;

        try {
            // On an IOException the response stays null, so callers must treat null as a failed
            // request.
            response = new HttpHelper<String>().executeAsString(request);
        } catch (IOException e) {
            // a failed request leaves the response null
        }

        return response;
    }

}
