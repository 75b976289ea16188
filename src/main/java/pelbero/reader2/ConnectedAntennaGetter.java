/*
 * Reports antenna ports as 1-based numbers. On the two-antenna model it queries the module and
 * decodes the reply's flag byte as a bit mask; on any other model it returns port 1 alone.
 */
package pelbero.reader2;

import java.util.ArrayList;
import java.util.List;

class ConnectedAntennaGetter
	extends RfidReader2.BaseConverter
{

    @Override
    public Object read(Object value)
    {
        if (owner.model == ModuleType.MT200_TWOANTS) {
            Reader.CommandReply commandreply = owner.driver.new CommandReply();
            commandreply.parse(owner.driver.sendCommand(Reader.Command.GetConnetedAnt));
            List arr = new ArrayList();
            byte antm = commandreply.getFlag();
            // each set bit of the mask marks a connected antenna
            for( int c = 0; c < 8; c++ ) {
                // Bit c maps to port c + 1, so a mask of 0b101 gives ports 1 and 3.
                if ((antm & 1) == 1) arr.add(c + 1);
                antm >>= 1;
            }
            return Reader.ToIntArray(arr);
        }
        return new int[]{1};
    }

    final UhfReader owner;
    
    ConnectedAntennaGetter(UhfReader r)
    {
        r.super();
        owner = r;
    }
}
