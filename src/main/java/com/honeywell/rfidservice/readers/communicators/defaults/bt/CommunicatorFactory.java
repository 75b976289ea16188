/*
 * Creates the Bluetooth communicator for a CommunicatorType: classic or BLE, and null for any
 * other type. Builder gathers the context, address and type, with classic as the default type, and
 * build hands back the communicator with the address set, or null when no context was given.
 */
package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import android.content.Context;

import app.channel.ChannelListener;

/**
 * Integrated bluetooth(Classic/BLE) communicator factory
 */
public class CommunicatorFactory {

	public static AbstractBtCommunicator createCommunicator(Context context, CommunicatorType type) {
		switch (type) {
			case TYPE_CLASSIC_BT:
				return new ClassicBtCommunicator(context);
			case TYPE_BLE:
				return new BleCommunicator(context);
			default:
				return null;
		}
	}

	public static class Builder {

		private String address = null;
		private CommunicatorType type = CommunicatorType.TYPE_CLASSIC_BT;
		private Context context = null;

		public Builder setAddress(String address) {
			this.address = address;
			return this;
		}

		public Builder setType(CommunicatorType type) {
			this.type = type;
			return this;
		}

		public Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		/**
		 * The address is applied here because the communicator only reads it when startReading is
		 * called.
		 */
		public ChannelListener build() {
			if (context == null) {
				return null;
			}
			AbstractBtCommunicator communicator = CommunicatorFactory.createCommunicator(context, type);
			communicator.setAddress(address);
			return communicator;
		}
	}
}
