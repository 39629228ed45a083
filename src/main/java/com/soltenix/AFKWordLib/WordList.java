/*
 * Loads a word dictionary from an app asset and answers word queries through JNI methods in the
 * afkjni library. The constructor reads the whole asset into a byte array and passes it, with the
 * asset name, to nativeInitArray. isWord and isBoggleWord forward each query to a native lookup.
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

public class WordList {
	
    static {
        // Runs once when the class loads, before any constructor call; a missing library makes
        // class loading throw.
        System.loadLibrary("afkjni");
    }
 
    private native void nativeInitArray( byte[] buf, String dicpath );

    private native boolean nativeLookup( String query );


    private native boolean nativeBoggleSearch( String query );


	private Set words = new HashSet();

	public WordList(Context context) {

		AssetManager mgr = context.getAssets();
		
		// The stream is closed on leaving the try, whether the read worked or not.
		try (InputStream is = mgr.open("enable.tx.gif", AssetManager.ACCESS_STREAMING)) {
			
        	 
        	 int size = is.available();
        	 
        	 Log.d("WordList", "tx available " + size);
        	 
        	 byte[] buffer = new byte[size];
        	 
        	 
        	 is.read(buffer);
        	 // the dictionary is matched in native code
        	 nativeInitArray( buffer, "enable.tx.gif" );
			
		} catch (IOException e) {
			// On a read failure the error is only printed, nativeInitArray is skipped, and
			// construction still completes.
			e.printStackTrace();
		}


	}

	public final boolean isWord(String word) {
	
		
		return nativeLookup( word.toLowerCase(Locale.US) );
	}
	
	public final boolean isBoggleWord(String word) {
		

		// Unlike isWord, the query is passed with its case unchanged.
		return nativeBoggleSearch( word );
	}
	


}
