/*
 * Passes the stored value through, substituting Integer 0 when it is null.
 */
package pelbero.reader2;

class DefaultIntGetter
	extends RfidReader2.BaseConverter
{

	@Override
	public Object read(Object value)
	{
		Object v = value;
		if (value == null) {
			v = Integer.valueOf(0);
		}
		return v;
	}

	final UhfReader owner;
	
	DefaultIntGetter(UhfReader r)
	{
		r.super();
		owner = r;
	}
}
