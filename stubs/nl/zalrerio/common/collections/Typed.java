// Stand-in for the maker's utility library class nl.zalrerio.common.collections.Typed (not served by
// any registry): a key with a value type and a value.
package nl.zalrerio.common.collections;

public class Typed {

	private final String key;
	private final Class<?> type;
	private final Object value;

	public Typed(String key, Class<?> type, Object value) {
		this.key = key;
		this.type = type;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Class<?> getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

}
