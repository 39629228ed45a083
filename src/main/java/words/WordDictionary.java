package words;

/**
 * A word list the game checks words against.
 */
public abstract class WordDictionary
{
	/**
	 * True when the word is in the list.
	 */
	public abstract boolean lookup(String word);

	/**
	 * The solver's prefix test: true when some word in the list starts with the given letters.
	 */
	public abstract boolean boggleSearch(String prefix);
}
