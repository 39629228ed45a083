package com.google.ads.mediation.admob;

// Stand-in for the AdMob mediation adapter class: only its Class object is used, as the key of an
// AdRequest's network extras bundle.
public class AdMobAdapter
{
}
