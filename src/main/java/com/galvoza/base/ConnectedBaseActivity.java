package com.galvoza.base;

import android.net.ConnectivityManager;
import android.os.Bundle;

import com.galvoza.IACEApp;

/**
 * Base class that takes care of the user login.
 * <p>It intercepts the activity creation to get the user (organization) and a session token from
 * the app storage if any.</p>
 */
public abstract class ConnectedBaseActivity extends DialogBaseActivity
{
	/**
	 * The connectivity manager to check for connectivity validity
	 */
	private ConnectivityManager connectivityManager;
	/**
	 * The user session token
	 */
	private String sessionToken;
	/**
	 * The user (organization) associated to a session
	 */
	private String sessionUser;
	/**
	 * The organization (username) associated to a session
	 */
	private String sessionOrg;

	/**
	 * Retrieve the connectivity manager
	 *
	 * @return the manager
	 */
	public ConnectivityManager getConnectivityManager()
	{
		return connectivityManager;
	}

	/**
	 * Retrieve the current user
	 *
	 * @return the user or null if user not authenticated
	 */
	public String getSessionUser()
	{
		return sessionUser;
	}

	/**
	 * Retrieve the current user name
	 *
	 * @return the organization or null if user not authenticated
	 */
	public String getSessionOrg()
	{
		return sessionOrg;
	}

	/**
	 * Retrieve the current session token
	 *
	 * @return the token
	 */
	public String getSessionToken()
	{
		return sessionToken;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param state The current state
	 */
	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);

		// The session fields are filled only when a session id is stored. Otherwise all three stay
		// null, which the getters report as not authenticated.
		String token = AppStorage.getSessionId(this);
		if (token != null)
		{
			sessionToken = token;
			sessionUser = AppStorage.getUserId(this);
			sessionOrg = AppStorage.getUserName(this);

			// getMi is used without a null check, so it must return a non-null string whenever a
			// session id exists. An empty value means nothing is handed to the client.
			String mi = AppStorage.getMi(this);
			if (!mi.isEmpty())
			{
				// Hand the stored mi over to the app client.
				IACEApp.getInstance()
				       .getConnectionManager()
				       .setCredentials(mi);
			}
		}
		connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Runs on every activity start, after the superclass start.
		IACEApp.getInstance()
		       .getConnectionManager()
		       .onInternetAvailable();
	}
}
