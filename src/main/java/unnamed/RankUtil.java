package unnamed;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Static helpers for player colors and rank text.
 */
public abstract class RankUtil
{
    public static final int opponentOf(int color)
    {
	if (color > 1)
	    throw new RuntimeException("Can't take opponent of " + color);

	// Colors 0 and 1 swap by XOR, so 0 gives 1; any value above 1 throws.
	return color ^ 1;
    }



    public static final String formatDefault(int rank)
    {
	String[] strings = Messages.getStrings();
	return formatRank(strings, Locale.getDefault(), rank);
    }



    /**
     * Ranks below 1 give category 0 with the rank itself. Ranks 1 to 30 give category 1 counting
     * down, so 1 gives 30. Ranks 31 to 39 give category 2, so 31 gives 1. Higher ranks give
     * category 3, so 40 gives 1. Both numbers fill pattern strings[24].
     */
    public static final String formatRank
    (String[] strings, Locale locale, int rank)
    {
	int type, strength;

	// Split the rank into a category and a number within that category.
	if (rank < 1)
	{
	    type = 0;
	    strength = rank;
	}
	else if (rank <= 30)
	{
	    type = 1;
	    strength = 31 - rank;
	}
	else if (rank <= 39)
	{
	    type = 2;
	    strength = rank - 30;
	}
	else
	{
	    type = 3;
	    strength = rank - 39;
	}

	MessageFormat format = new MessageFormat(strings[24]);
	format.setLocale(locale);

	return format.format
	    (new Object[] { new Integer(type), new Integer(strength) }).toString();
    }
}
