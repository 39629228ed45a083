/*
 * Serializable per-player result holding points, word count, bonus and a word.
 */
package com.soltenix.WordShakerBase;

import java.io.Serializable;

public class ScoreEntry implements Serializable {
  int points;
  int wordCount;
  int bonus;
  String word;
}
