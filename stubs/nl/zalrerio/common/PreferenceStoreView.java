// Stand-in for the maker's utility library class nl.zalrerio.common.PreferenceStoreView (not served
// by any registry): a view of a PreferenceStore that puts a prefix before every key.
package nl.zalrerio.common;

public class PreferenceStoreView {

	private final PreferenceStore defaultsStore;
	private final PreferenceStore valuesStore;
	private final String prefix;

	/**
	 * @param defaultsStore The store that properties are defined in.
	 * @param valuesStore The store that values are read from and written to.
	 */
	public PreferenceStoreView(PreferenceStore defaultsStore, PreferenceStore valuesStore, String prefix) {
		this.defaultsStore = defaultsStore;
		this.valuesStore = valuesStore;
		this.prefix = prefix;
	}

	public void setProperty(String key, Object defaultValue) {
		defaultsStore.setProperty(prefix + key, defaultValue);
	}

	public Object getProperty(String key) {
		return valuesStore.getProperty(prefix + key);
	}

	public void setPropertyValue(String key, Object value) {
		valuesStore.setPropertyValue(prefix + key, value);
	}

}
