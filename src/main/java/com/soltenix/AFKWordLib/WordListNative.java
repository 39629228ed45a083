/*
 * Loads a packed word list from an app asset into native code and answers word checks through JNI.
 * The constructor reads the whole asset named after the language ("enable" when null) into one
 * byte array and hands it, with the asset name, to the native side. lookup lower-cases the word in
 * the US locale first, while boggleSearch passes its prefix unchanged.
 */
package com.soltenix.AFKWordLib;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import words.WordDictionary;

public class WordListNative extends WordDictionary
{
	static
	{
		// Runs at class initialization, so the library is bound before the constructor's first
		// native call.
		System.loadLibrary("afkjni");
	}

	private native void nativeInitArray(byte[] array, String name);
	private native boolean nativeLookup(String word);
	private native boolean nativeBoggleSearch(String prefix);

	Set words = new HashSet();
	
	public WordListNative(Context context, String language)
	{
		if (language == null)
			language = "enable";
		InputStream stream = null;
		AssetManager assetManager = context.getAssets();
		try
		{
			stream = assetManager.open(language+".tx.gif", AssetManager.ACCESS_STREAMING);
			int avail = stream.available();   
			Log.d("WordList", "tx available "+avail);
			byte[] buff = new byte[avail]; 
			stream.read(buff); 
			nativeInitArray(buff, language+".tx.gif");
		} 
		catch (IOException e)
		{
			// If opening or reading fails, the trace is printed, native init is skipped and the
			// object is still built.
			e.printStackTrace();
		}
		finally
		{
			try { if (stream != null) stream.close(); } catch (IOException e) {}
		}
	} 

	@Override
	public boolean boggleSearch(String word)
	{
		return nativeBoggleSearch(word);
	}
	
	@Override
	public boolean lookup(String word)
	{
		return nativeLookup(word.toLowerCase(Locale.US));
	}
}
