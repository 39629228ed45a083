package com.google.firebase.remoteconfig;

// Stand-in for Firebase Remote Config's settings: built and not used further; it holds nothing.
public class FirebaseRemoteConfigSettings
{
	public static class Builder
	{
		/**
		 * Firebase's Builder also has setters for the fetch interval and timeout.
		 */
		public FirebaseRemoteConfigSettings build()
		{
			return new FirebaseRemoteConfigSettings();
		}
	}
}
