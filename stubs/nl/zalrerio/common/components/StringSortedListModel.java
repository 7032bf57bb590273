// Stand-in for the maker's utility library class nl.zalrerio.common.components.StringSortedListModel
// (not served by any registry): only its string order is used.
package nl.zalrerio.common.components;

import java.util.Comparator;

public class StringSortedListModel {

	/** Orders strings ignoring case; strings that differ only in case stay distinct. */
	public static Comparator<String> createComparator() {
		return new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				int c = a.compareToIgnoreCase(b);
				return (c != 0 ? c : a.compareTo(b));
			}
		};
	}

}
