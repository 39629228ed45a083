/*
 * Reuses the library splash screen unchanged under this package's own class name.
 */
package com.soltenix.WordShakerBase;

import com.soltenix.AFKLib.SplashActivity;

public class ShakerSplashActivity extends SplashActivity {}
