package unnamed;

import java.util.Locale;

/**
 * Contains static methods which convert numbers into plural form indices
 * for various languages.  Russian, Polish and Czech have their own rules;
 * other languages return 1 for exactly one and 2 otherwise.
 */
public final class PluralForms {
    /**
     * Returns the plural form index for a given integer.
     *
     * @param n      Total number of items
     * @param locale Locale whose language selects the rule
     * @return The plural form index
     */
    public static final int pluralForm(int n, Locale locale) {
	String language = locale.getLanguage();

	if (language.equals("ru")) {
	    // Tens digit 1 (11-19, 111) gives 2, last digit 1 gives 0, last digit 2-4 gives 1 and all
	    // else gives 2. So 21 gives 0, 12 gives 2 and 23 gives 1.
	    if (n < 0) n = -n;
	    int tens = (n / 10) % 10;
	    int ones = n % 10;
	    if (tens == 1)
		return 2;
	    if (ones == 1)
		return 0;
	    if (ones >= 2 && ones <= 4)
		return 1;
	    return 2; }

	if (language.equals("pl")) {
	    if (n < 0) n = -n;
	    // Exactly 1 gives 1, last digit 2-4 gives 2 (including 12-14) and all else gives 5.
	    if (n == 1) return 1;

	    int last = n % 10;
	    if (last >= 2 && last <= 4)
		return 2;
	    return 5; }

	if (language.equals("cs")) {
	    if (n < 0) n = -n;
	    // Only the exact values 1 and 2-4 have their own forms; 22 gives 5.
	    switch (n) {
	    case 1:
	    	return 1;

	    case 2 :
	    case 3 :
	    case 4 :
            	return 2;

	    default :
		return 5; } }

	if (n == 1) return 1;
	return 2; }

    /**
     * Return a plural form for the language of the default locale.
     */
    public static final int pluralForm(double n) {
      return pluralForm(n, Locale.getDefault()); }

    /**
     * Returns the plural form index for a given floating point number.
     * @param n      Total number of items
     * @param locale Locale whose language selects the rule
     * @return The plural form index
     */
    public static final int pluralForm(double n, Locale locale) {
        String language = locale.getLanguage();

        if (language.equals("ru")) {
            if (n < 0) n = -n;
            // Values strictly between 0 and 1 give 1; others use their floor, so 2.5 is treated as
            // 2.
            if (n > 0 && n < 1) return 1;
            return pluralForm((int) Math.floor(n), locale); }

        if (language.equals("pl")) {
            double floor = Math.floor(n);
            if (floor == n)
                return pluralForm((int) n, locale);
            // Any non-integer gives 2.
            return 2; }

        if (language.equals("cs")) {
            double floor = Math.floor(n);
            if (n == floor) return pluralForm((int) floor, locale);
            // Any non-integer gives 6, a form the integer rule never returns.
            return 6; }

        // Only exactly 1 gives 1; 0, 0.5 and 1.5 give 2.
        if (n == 1) return 1;
        return 2; }
  }
