/*
 * Holds three fixed int arrays of 9, 10 and 1 entries, each sorted in ascending order, where a
 * value's index within its array is its position.
 */
package si.peldero.facility;

public final class R$styleable {
	public static final int[] AHBottomNavigationBehavior_Params = new int[] {
	 2130968576, 2130968803, 2130968804, 2130968805, 2130968888, 2130969087, 2130969551, 2130969679, 2130969789
	};
	public static final int[] MaterialSearchView = new int[] {
	 16842904, 16842906, 16843088, 16843296, 2130969536, 2130969537, 2130969538, 2130969541, 2130969542, 2130969544
	};
	public static final int[] TranslationTextView = new int[] {
	 2130969788
	};
}
