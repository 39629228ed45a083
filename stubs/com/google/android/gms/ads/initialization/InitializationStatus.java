/*
 * The SDK's InitializationStatus is an interface; here it is a class built from a map.
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

// Stand-in for the Google Mobile Ads SDK's InitializationStatus: the adapters' states by adapter class name.
public class InitializationStatus
{
	private final Map<String, AdapterStatus> adapterStatusMap;

	public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap)
	{
		this.adapterStatusMap = adapterStatusMap;
	}

	public Map<String, AdapterStatus> getAdapterStatusMap()
	{
		return adapterStatusMap;
	}
}
