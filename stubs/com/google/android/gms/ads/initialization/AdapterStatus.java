/*
 * The SDK's AdapterStatus is an interface that also has getLatency; here it is a class without it.
 */
package com.google.android.gms.ads.initialization;

// Stand-in for the Google Mobile Ads SDK's AdapterStatus: one adapter's state and description.
public class AdapterStatus
{
	public enum State
	{
		NOT_READY, READY
	}

	private final State state;
	private final String description;

	public AdapterStatus(State state, String description)
	{
		this.state = state;
		this.description = description;
	}

	public State getInitializationState()
	{
		return state;
	}

	public String getDescription()
	{
		return description;
	}
}
