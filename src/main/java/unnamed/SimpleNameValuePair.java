package unnamed;

import org.apache.http.NameValuePair;

/**
 * Immutable pair. The constructor takes the value first, then the name.
 */
public final class SimpleNameValuePair implements NameValuePair {

	private final String value;
	private final String name;

	public SimpleNameValuePair(String value, String name) {
		this.value = value;
		this.name = name;
	}

	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public String getName() {
		return this.name;
	}
}
