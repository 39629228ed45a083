package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Google Mobile Ads SDK's AdRequest: keeps the network extras bundles it was built with,
// one per adapter class; getNetworkExtrasBundle reads one back.
public class AdRequest
{
	private final Map<Class<?>, Bundle> networkExtras;

	private AdRequest(Map<Class<?>, Bundle> networkExtras)
	{
		this.networkExtras = networkExtras;
	}

	public Bundle getNetworkExtrasBundle(Class<?> adapterClass)
	{
		return networkExtras.get(adapterClass);
	}

	/**
	 * The real builder offers more, such as keywords and a content URL; only network extras exist
	 * here.
	 */
	public static class Builder
	{
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
		{
			networkExtras.put(adapterClass, extras);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(new HashMap<Class<?>, Bundle>(networkExtras));
		}
	}
}
