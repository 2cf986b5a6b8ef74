/*
 * Holds a column's header name, its value type and the printf-style format string that subclasses
 * apply.
 */
package umich.ms.ims.out.api;

public abstract class ColBase<T> implements Col {
	public final String name;
	public final Class<T> clazz;
	public final String format;

	public ColBase(String name, Class<T> clazz, String format) {
		this.name = name;
		this.clazz = clazz;
		this.format = format;
	}

	@Override
	public String getName() {
		return name;
	}
}
