package unnamed;

final class Cookie
{
	String name;

	String value;

	String domain;

	String path;

	long expiryTime;

	String expires;

	/**
	 * A null name omits the name=value part, but the attributes still follow, each starting with
	 * ';'. expiryTime is never written.
	 */
	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.name == null ? "" : this.name + "=" + this.value);
		if (this.path != null)
		{
			buffer.append(";path=");
			buffer.append(this.path);
		}
		if (this.domain != null)
		{
			buffer.append(";domain=");
			buffer.append(this.domain);
		}
		if (this.expires != null)
		{
			buffer.append(";expires=");
			buffer.append(this.expires);
		}
		return buffer.toString();
	}
}
