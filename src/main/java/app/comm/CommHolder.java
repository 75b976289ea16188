/*
 * Gives code holding only this object access to the communicator's package-private channel.
 */
package app.comm;

import app.channel.Channel;

public class CommHolder {
    private final BaseCommunication base;

    public CommHolder(BaseCommunication base) {
        this.base = base;
    }

    public Channel getChannel() {
        return base.getChannel();
    }
}
