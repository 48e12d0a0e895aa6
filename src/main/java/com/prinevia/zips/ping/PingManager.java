/*
 * Runs OAuth login and token upkeep on one background HandlerThread and reports results on the
 * event bus. Public methods post a sticky REQUESTING state and queue a message; the handler runs
 * the matching PingApiClient call, updates the lazily loaded PingSession, then posts a sticky
 * OAuthResultEvent followed by a sticky OAuthStateEvent of COMPLETE or IDLE. Login takes two
 * steps: handleLoginRequest2 sets a fresh PKCE challenge and random state and opens the
 * authorization URL in a browser. The redirect arrives as an OAuthIntentEvent, accepted only while
 * waitingForTokenResponse is set, and handleAuthorizationResponse2 checks its state and exchanges
 * the code. Because every message goes through one looper, network calls run one at a time in
 * queue order.
 */
package com.prinevia.zips.ping;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.ForcedLogoutEvent;
import com.prinevia.zips.bus.events.OAuthIntentEvent;
import com.prinevia.zips.bus.events.OAuthResultEvent;
import com.prinevia.zips.bus.events.OAuthStateEvent;
import com.prinevia.zips.bus.events.ZipsPausedEvent;
import com.prinevia.zips.bus.events.ZipsResumedEvent;
import com.prinevia.zips.ui.util.UrlHelper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PingManager
{
	/**
	 * Created and loaded from preferences on the first getSession call; the caller threads and the
	 * handler thread share this one instance.
	 */
	private PingSession session;

	/**
	 * Message codes that handleMessage dispatches on; each must stay distinct, since hasMessages
	 * and removeMessages match on them.
	 */
	private int MSG_LOGIN = 0;
	private int MSG_AUTH_RESPONSE = 1;
	private int MSG_REFRESH = 2;
	private int MSG_INTROSPECT = 3;
	private int MSG_USER_INFO = 4;
    private int MSG_REVOKE = 5;

	/**
	 * Bound to the looper of the thread started in the constructor, so every handle method runs on
	 * that thread.
	 */
	private Handler handler;
	/**
	 * Set from the browser launch result on the handler thread; cleared by the redirect or resume
	 * subscribers once the pending login is resolved.
	 */
	private boolean waitingForTokenResponse = false;
    private UrlHelper browserLauncher;

	/**
	 * Registers on the bus and posts a sticky IDLE first, so subscribers start from a known state
	 * before any request is queued.
	 */
	public PingManager(Context context)
	{
		BusHelper.register(this);
        BusHelper.postSticky(OAuthStateEvent.create(OAuthStateEvent.OAuthState.IDLE));
        browserLauncher = new UrlHelper(context, false, false);

		HandlerThread handlerThread = new HandlerThread("PingManagerThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == MSG_LOGIN)
				{
					String email = (String) msg.obj;
					// Login reads the manager's own session rather than msg.obj, which carries the
					// email.
					handleLoginRequest2(email, getSession());
				}
				else if (msg.what == MSG_AUTH_RESPONSE)
				{
					Uri uri = (Uri) msg.obj;
					handleAuthorizationResponse2(uri);
				}
				else if (msg.what == MSG_REFRESH)
				{
					PingSession ps = (PingSession) msg.obj;
					handleRefreshResponse(ps);
				}
				else if (msg.what == MSG_INTROSPECT)
				{
					PingSession ps = (PingSession) msg.obj;
					handleIntrospection(ps);
				}
				else if (msg.what == MSG_USER_INFO)
				{
					PingSession ps = (PingSession) msg.obj;
					handleUserInfoResponse(ps);
				}
                else if (msg.what == MSG_REVOKE)
                {
                    PingSession ps = (PingSession) msg.obj;
                    revokeTokens(ps);
                }
			}
		};

	}

	/**
	 * Runs on the handler thread after the browser redirect; a redirect with an error, without a
	 * code or with a state that differs from the one saved at login clears the session and forces
	 * a logout.
	 */
	private void handleAuthorizationResponse2(Uri uri)
	{
        PingSession session = getSession();
		String error = uri.getQueryParameter("error");
        OAuthResultEvent result;
		OAuthStateEvent.OAuthState newState;
		String expectedState = session.getState();
		// A session with an empty state never matches, so a redirect that arrives with no login in
		// progress is rejected even if it also lacks a state.
		boolean stateMatches = !TextUtils.isEmpty(expectedState) && TextUtils.equals(expectedState, uri.getQueryParameter("state"));

		if ((error != null) || (uri.getQueryParameter("code") == null) || !stateMatches)
		{
			// Captured before clear because clear empties baseUrl, and the error result still
			// needs it.
			String baseUrl = session.getBaseUrl();
			session.clear();
			BusHelper.post(ForcedLogoutEvent.create(false));
			// Only an error value beginning with access_denied maps to ACCESS_DENIED; every other
			// failure, including a state mismatch with no error, maps to OTHER.
			OAuthResultEvent.OAuthError errorCode = ((error != null) && (error.startsWith("access_denied"))) ? OAuthResultEvent.OAuthError.ACCESS_DENIED : OAuthResultEvent.OAuthError.OTHER;
			result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.GET_TOKEN, baseUrl, error, errorCode);
			BusHelper.postSticky(result);
			newState = OAuthStateEvent.OAuthState.IDLE;
		}
		else
		{

			// Now make the second call to the token endpoint
			PingResponse response = new PingApiClient(session).exchangeCode(uri.getQueryParameter("code"));
            if (response.isSuccess())
            {
                session.setAccessToken(response.getJsonString("access_token"));
                session.setIdToken(response.getJsonString("id_token"));
                session.setRefreshToken(response.getJsonString("refresh_token"));

                String expires = response.getJsonString("expires_in");
                if (!TextUtils.isEmpty(expires))
                {
                    try
                    {
                        // expires_in is a relative count of seconds, turned into an absolute time:
                        // "3600" gives now plus 3,600,000 ms.
                        long expirationTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.parseLong(expires));
                        session.setExpiration(expirationTime);
                    }
                    catch (Exception ex)
                    {
                        // Keep the previous expiration if the value is not a number.
                    }
                }

                // hasValidTokens reads getSession(), the same object as the local session here, so
                // it checks the tokens just stored; a missing id_token or an expiration not in the
                // future fails it.
                if (hasValidTokens())
                {
                    session.save();

                    result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.GET_TOKEN, session.getUserName(), session.getAccessToken(), session.getIdToken(), session.getBaseUrl());
                    BusHelper.postSticky(result);
                    newState = OAuthStateEvent.OAuthState.COMPLETE;
                }
                else
                {
                    result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.GET_TOKEN, session.getBaseUrl(), "Tokens not valid.", OAuthResultEvent.OAuthError.OTHER);
                    BusHelper.postSticky(result);
                    session.clear();
                    newState = OAuthStateEvent.OAuthState.IDLE;
                }
            }
            else
            {

                result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.GET_TOKEN, session.getBaseUrl(), "HTTP error...", OAuthResultEvent.OAuthError.OTHER);
                BusHelper.postSticky(result);
                session.clear();
                newState = OAuthStateEvent.OAuthState.IDLE;
            }
		}
		BusHelper.postSticky(OAuthStateEvent.create(newState));
	}



	private void handleIntrospection(PingSession session)
	{
		PingResponse response = new PingApiClient(session).introspect();
        OAuthResultEvent result;
        OAuthStateEvent.OAuthState newState;

		if (response.isSuccess())
		{
			// On Android, getString coerces a JSON boolean true to "true", so a boolean active
			// field compares equal here.
			String active = response.getJsonString("active");
			// An inactive token ends here with an INVALID_TOKEN result and an IDLE state.
			if (!TextUtils.equals("true", active))
			{
                result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.INTROSPECT, session.getBaseUrl(), "Token is not active.", OAuthResultEvent.OAuthError.INVALID_TOKEN);
                BusHelper.postSticky(result);
                BusHelper.postSticky(OAuthStateEvent.create(OAuthStateEvent.OAuthState.IDLE));
                return;
			}

            // The username from introspection decides the outcome: a non-empty one is stored as
            // the session's user name, an empty one triggers revocation.
            String email = response.getJsonString("username");
			if (!TextUtils.isEmpty(email))
			{
				session.setUserName(email);
				String expires = response.getJsonString("exp");
				if (!TextUtils.isEmpty(expires))
				{
					try
					{
                     	// Unlike expires_in, exp is treated as absolute seconds since the epoch
                     	// and only scaled to milliseconds: 100 becomes 100,000.
                     	session.setExpiration(TimeUnit.SECONDS.toMillis(Long.parseLong(expires)));
					}
					catch (Exception ex)
					{
						// Keep the previous expiration if the value is not a number.
					}
				}

				session.save();

                result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.INTROSPECT, session.getUserName(), session.getAccessToken(), session.getIdToken(), session.getBaseUrl());
                BusHelper.postSticky(result);
                newState = OAuthStateEvent.OAuthState.COMPLETE;

			}
			else
			{
				// Queues MSG_REVOKE behind the current message, so revocation runs after this
				// method returns; the session itself is not cleared here.
				revokeSession();
                result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.INTROSPECT, session.getBaseUrl(), "Token's username doesn't match user's email.", OAuthResultEvent.OAuthError.USER_MISMATCH);
				BusHelper.postSticky(result);
                newState = OAuthStateEvent.OAuthState.IDLE;
			}
		}
        else
        {
            // The status code becomes the error text, "-1" when no response arrived.
            result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.INTROSPECT, session.getBaseUrl(), String.valueOf(response.getStatusCode()), OAuthResultEvent.OAuthError.OTHER);
            BusHelper.postSticky(result);
            newState = OAuthStateEvent.OAuthState.IDLE;
        }
        BusHelper.postSticky(OAuthStateEvent.create(newState));
	}


	/**
	 * Each login gets a new PKCE challenge and a random UUID state, so a redirect answering an
	 * earlier login fails the state check.
	 */
	private void handleLoginRequest2(String email, PingSession session)
	{
		session.setPkceChallenge(PkceUtils.generateChallenge(), PkceUtils.getChallengeMethod());
		// Generate a new GUID to use as the state
		session.setState(UUID.randomUUID().toString());

		String url = new PingApiClient(session).buildAuthorizationUrl(email);

        // openUrl's result becomes the waiting flag; if the browser could not be opened, later
        // redirects are ignored.
        waitingForTokenResponse = browserLauncher.openUrl(url);
	}


    /**
     * Drops any redirect still queued, so only the latest one is processed, and posts REQUESTING
     * before the exchange starts.
     */
    private void queueAuthorizationResponse(Uri uri)
    {
        handler.removeMessages(MSG_AUTH_RESPONSE);
		BusHelper.postSticky(OAuthStateEvent.create(OAuthStateEvent.OAuthState.REQUESTING));
        handler.sendMessage(handler.obtainMessage(MSG_AUTH_RESPONSE, uri));
    }


	/**
	 * The id token is not replaced, so hasValidTokens still depends on the one stored at login;
	 * failures post IDLE without clearing or saving the session.
	 */
	private void handleRefreshResponse(PingSession session)
	{
		PingResponse response = new PingApiClient(session).refreshAccessToken();
		OAuthStateEvent.OAuthState newState;
        OAuthResultEvent result;

		if (response.isSuccess())
		{
			session.setAccessToken(response.getJsonString("access_token"));
			session.setRefreshToken(response.getJsonString("refresh_token"));

			String expires = response.getJsonString("expires_in");
			if (!TextUtils.isEmpty(expires))
			{
				try
				{
					long expirationTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.parseLong(expires));
					session.setExpiration(expirationTime);
				}
				catch (Exception ex)
				{
                    // Keep the previous expiration if the value is not a number.
				}
			}

            if (hasValidTokens())
            {
                session.save();
                result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.REFRESH_TOKEN, session.getUserName(), session.getAccessToken(), session.getIdToken(), session.getBaseUrl());
                BusHelper.postSticky(result);
                newState = OAuthStateEvent.OAuthState.COMPLETE;
            }
            else
            {
                result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.REFRESH_TOKEN, session.getBaseUrl(), "Invalid Tokens", OAuthResultEvent.OAuthError.INVALID_TOKEN);
                BusHelper.postSticky(result);
                newState = OAuthStateEvent.OAuthState.IDLE;
            }
		}
		else
		{
			result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.REFRESH_TOKEN, session.getBaseUrl(), String.valueOf(response.getStatusCode()), OAuthResultEvent.OAuthError.OTHER);
			BusHelper.postSticky(result);
			newState = OAuthStateEvent.OAuthState.IDLE;
		}
        BusHelper.postSticky(OAuthStateEvent.create(newState));
	}


    /**
     * Sends the revocation and discards the status; it posts no events and leaves the session as
     * it is.
     */
    private void revokeTokens(PingSession session)
    {
        new PingApiClient(session).revokeToken().getStatusCode();
    }


	/**
	 * The userinfo email becomes the session's user name; an HTTP failure is reported as
	 * USER_INFO_MISSING too.
	 */
	private void handleUserInfoResponse(PingSession session)
	{
		PingResponse response = new PingApiClient(session).getUserInfo();
        OAuthResultEvent result;
        OAuthStateEvent.OAuthState newState;

		if (response.isSuccess())
		{
            String email = response.getJsonString("email");
			if (!TextUtils.isEmpty(email))
			{
				session.setUserName(email);

				session.save();

                result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.USER_INFO, session.getUserName(), session.getAccessToken(), session.getIdToken(), session.getBaseUrl());
                BusHelper.postSticky(result);
                newState = OAuthStateEvent.OAuthState.COMPLETE;
			}
			else
			{
                result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.USER_INFO, session.getBaseUrl(), "The user info does not contain an email.", OAuthResultEvent.OAuthError.USER_INFO_MISSING);
				BusHelper.postSticky(result);
                newState = OAuthStateEvent.OAuthState.IDLE;	  }
		}
		else
		{
			result = OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.USER_INFO, session.getBaseUrl(), String.valueOf(response.getStatusCode()), OAuthResultEvent.OAuthError.USER_INFO_MISSING);
			BusHelper.postSticky(result);
            newState = OAuthStateEvent.OAuthState.IDLE;
		}
        BusHelper.postSticky(OAuthStateEvent.create(newState));
	}


	/**
	 * clear also saves, so the emptied values reach preferences.
	 */
	public void clearSession()
	{
		getSession().clear();
	}


	/**
	 * Ignored entirely while a login message is still queued. The session is cleared before the
	 * new configuration is set, so tokens and state from an earlier login don't carry over.
	 */
	public void startLogin(String email, String baseUrl, String clientId, String clientSecret)
	{
		// Copy the login parameters to the current session
		if (!handler.hasMessages(MSG_LOGIN))
		{
            BusHelper.postSticky(OAuthStateEvent.create(OAuthStateEvent.OAuthState.REQUESTING));
			PingSession session = getSession();
			session.clear();
			session.setBaseUrl(baseUrl);
			session.setClientId(clientId);
			session.setClientSecret(clientSecret);
			session.save();


			// The session is saved before queuing, so the handler thread reads the new base URL
			// and client values.
			handler.sendMessage(handler.obtainMessage(MSG_LOGIN, email));
		}
	}

	public PingSession getSession()
	{
		if (session == null)
		{
			session = new PingSession();
			session.load();
		}
		return session;
	}

	/**
	 * Only the refresh token counts, so this is true even when the access token has expired.
	 */
	public boolean isLoggedIn()
	{
		// If we have a refresh token, we're logged in.
		return getSession().hasRefreshToken();
	}

	/**
	 * Needs both the access and id tokens and an expiration still in the future.
	 */
	public boolean hasValidTokens()
	{
		return getSession().hasTokens() && !getSession().isExpired();
	}


    /**
     * Queues a token refresh on the background handler unless one is already pending.
     */
	public void refreshTokens()
	{
		// hasMessages sees only queued messages, so a refresh already running does not block a
		// second one from being queued.
		if (!handler.hasMessages(MSG_REFRESH))
		{
            BusHelper.postSticky(OAuthStateEvent.create(OAuthStateEvent.OAuthState.REQUESTING));
			handler.sendMessage(handler.obtainMessage(MSG_REFRESH, getSession()));
		}
	}


	public void introspectToken()
	{
		if (!handler.hasMessages(MSG_INTROSPECT))
		{
            BusHelper.postSticky(OAuthStateEvent.create(OAuthStateEvent.OAuthState.REQUESTING));
			handler.sendMessage(handler.obtainMessage(MSG_INTROSPECT, getSession()));
		}
	}


	public void fetchUserInfo()
	{
		if (!handler.hasMessages(MSG_USER_INFO))
		{
            BusHelper.postSticky(OAuthStateEvent.create(OAuthStateEvent.OAuthState.REQUESTING));
			handler.sendMessage(handler.obtainMessage(MSG_USER_INFO, getSession()));
		}
	}

    /**
     * Posts IDLE without cancelling queued work; a running handler will still post its own state
     * afterwards.
     */
    public void resetState()
    {
        BusHelper.postSticky(OAuthStateEvent.create(OAuthStateEvent.OAuthState.IDLE));
    }


	/**
	 * Unlike the other requests, this posts no REQUESTING state and no result when it finishes.
	 */
	public void revokeSession()
	{
        if (!handler.hasMessages(MSG_REVOKE))
        {
            handler.sendMessage(handler.obtainMessage(MSG_REVOKE, getSession()));
        }
	}


	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onEvent(OAuthIntentEvent event)
	{
		// Redirects that arrive while no login is pending are dropped; clearing the flag
		// afterwards drops any second redirect too.
		if (waitingForTokenResponse)
		{
			// Handle the authorization response. This queue's the message so it is started from the background
			queueAuthorizationResponse(event.getUri());
			waitingForTokenResponse = false;
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onEvent(ZipsPausedEvent event)
	{
	}

	/**
	 * Handles the app resuming while a login is still pending with no tokens: the login ends with
	 * a NO_SSO_RESPONSE result and an IDLE state.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onEvent(ZipsResumedEvent event)
	{
		if ((waitingForTokenResponse) && !(getSession().hasTokens()))
		{
			BusHelper.postSticky(OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.GET_TOKEN, getSession().getBaseUrl(), "No token from Browser.", OAuthResultEvent.OAuthError.NO_SSO_RESPONSE));
			BusHelper.postSticky(OAuthStateEvent.create(OAuthStateEvent.OAuthState.IDLE));
			waitingForTokenResponse = false;
		}
	}

}
