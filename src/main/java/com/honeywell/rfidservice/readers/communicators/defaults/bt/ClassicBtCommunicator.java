package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import android.content.Context;

import app.channel.ChannelDefaults;

public class ClassicBtCommunicator extends AbstractBtCommunicator {

	ClassicBtCommunicator(Context context) {
		super(context);
	}

	@Override
	public void startReading() {

	}

	@Override
	public void stopReading() {

	}

	@Override
	public void writeData(byte[] data) {

	}

	@Override
	public void release() {

	}

	@Override
	public int getStatus() {
		// The status is resolved by ChannelDefaults, the same way the other communicators do it.
		return ChannelDefaults.getStatus(this);
	}
}
