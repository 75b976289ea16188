package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import android.content.Context;

import shared.communicator.BaseCommunicator;
import app.channel.ChannelDefaults;

/**
 * The address is expected to be set before connect(). Bluetooth on/off changes are ignored unless
 * a subclass overrides the handler.
 */
public abstract class AbstractBtCommunicator extends BaseCommunicator {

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
	public abstract void connect();

	@Override
	public abstract void disconnect();

	@Override
	public abstract void write(byte[] data);

	@Override
	public abstract void release();

	@Override
	public void onBtStateChanged(boolean isBtEnabled) {

	}

	@Override
	public int getType() {
		// The channel type comes from ChannelDefaults for this instance.
		return ChannelDefaults.getStatus(this);
	}
}
