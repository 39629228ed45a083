package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Firebase Auth: signInAnonymously succeeds at once, tells the auth state listeners and returns
// a completed task. No network.
public class FirebaseAuth
{
	public interface AuthStateListener
	{
		void onAuthStateChanged(FirebaseAuth firebaseAuth);
	}

	private static FirebaseAuth instance;

	private final List<AuthStateListener> listeners = new ArrayList<AuthStateListener>();

	public static synchronized FirebaseAuth getInstance()
	{
		if (instance == null)
			instance = new FirebaseAuth();
		return instance;
	}

	public void addAuthStateListener(AuthStateListener listener)
	{
		// The listener is not called on registration; Firebase Auth calls a new listener at once
		// with the current state.
		listeners.add(listener);
	}

	public Task<Void> signInAnonymously()
	{
		for (AuthStateListener listener : listeners)
			listener.onAuthStateChanged(this);
		return Tasks.forResult(null);
	}
}
