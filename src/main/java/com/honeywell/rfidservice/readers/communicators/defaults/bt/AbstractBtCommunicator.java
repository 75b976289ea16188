package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import android.content.Context;

import app.channel.AbstractChannel;
import app.channel.ChannelDefaults;

/**
 * The address is expected to be set before startReading(). A Bluetooth link is notified, not
 * polled, so fast polling does nothing unless a subclass overrides it.
 */
public abstract class AbstractBtCommunicator extends AbstractChannel {

	private final Context context;
	private String address;

	AbstractBtCommunicator(Context context) {
		this.context = context;
	}

	public final String getAddress() {
		return address;
	}

	public Context getContext() {
		return context;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	@Override
	public abstract void startReading();

	@Override
	public abstract void stopReading();

	@Override
	public abstract void writeData(byte[] data);

	@Override
	public abstract void release();

	@Override
	public void setFastPolling(boolean enable) {

	}

	@Override
	public int getStatus() {
		// The channel status comes from ChannelDefaults for this instance.
		return ChannelDefaults.getStatus(this);
	}
}
