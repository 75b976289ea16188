package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import android.content.Context;

import app.channel.ChannelDefaults;

public class ClassicBtCommunicator extends AbstractBtCommunicator {

	ClassicBtCommunicator(Context context) {
		super(context);
	}

	@Override
	public void connect() {

	}

	@Override
	public void disconnect() {

	}

	@Override
	public void write(byte[] data) {

	}

	@Override
	public void release() {

	}

	@Override
	public int getType() {
		// The type is resolved by ChannelDefaults, the same way the other communicators do it.
		return ChannelDefaults.getStatus(this);
	}
}
