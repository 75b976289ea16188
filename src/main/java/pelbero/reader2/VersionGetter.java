/*
 * Reads the module version under a fixed timeout of 1000, restoring the driver's previous timeout
 * in finally.
 */
package pelbero.reader2;

class VersionGetter
	extends RfidReader2.BaseConverter
{

	@Override
	public Object read(Object value)
	{
		String version = "";
		int savedTimeout = owner.driver.getTimeout();
		owner.driver.setTimeout(1000);
		try {
			Reader.CommandReply reply = owner.driver.new CommandReply();
			reply.parse(owner.driver.sendCommand(Reader.Command.GetVersion));
			// A one-byte reply yields ". . ." plus the flag. Longer replies join the data bytes
			// with dots, so bytes 2, 1, 5 give "2.1.5".
			if( reply.getLength() == 1 ) {
				return ". . ." + reply.getFlag();

			} else {
				version = "" + reply.getData()[0];
				for (int i = 1; i < reply.getLength(); i++) {
					version += "." + reply.getData()[i];
				}
			}
		} catch( Exception e ) {  
			// no reply: the version read so far is returned
		} finally {
			owner.driver.setTimeout(savedTimeout);
		}
		return version;
	}

	final UhfReader owner;

	VersionGetter(UhfReader r)
	{
		r.super();
		owner = r;
	}
}
