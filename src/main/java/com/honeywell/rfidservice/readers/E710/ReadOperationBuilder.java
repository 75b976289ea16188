/*
 * Collects the settings for one tag read into a ReaderProtocol.ReadParams request, and keeps the
 * chosen duration, addition data, read option and last bank on the side for callers to query. The
 * setters return the builder so calls can be chained, and each parameter object is wrapped in a
 * ParamHolder and passed to addUniqueItem. setDuration picks the read mode and stores it in the
 * request's memBank field, which getReadMode and isInfinite then report. getBankInfos rebuilds
 * BankInfo objects from the select filters that addBankSelect placed in the request.
 */
package com.honeywell.rfidservice.readers.E710;

import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.TagAdditionData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.utils.ByteUtils;

import java.util.ArrayList;

public class ReadOperationBuilder {

	/**
	 * The request under construction; getRequest hands out this same instance, so it also sees any
	 * later changes made through the builder.
	 */
	private final ReaderProtocol.ReadParams request = new ReaderProtocol.ReadParams();
	private boolean infiniteRead = false;
	private TagAdditionData additionData = null;
	private TagReadOption readOption = null;
	private BankInfo bankInfo = null;
	/**
	 * Stays at -1 until setDuration is called, and a negative duration means an infinite read.
	 */
	private long duration = -1L;

	/**
	 * Every request starts with antenna 1 in its antenna list.
	 */
	ReadOperationBuilder() {
		request.antennaIds.add(1);
	}

	/**
	 * Chooses the mode from the sign of duration: negative reads infinitely, zero reads a certain
	 * count and adds an antenna param for antenna 1, and positive reads for that duration; for
	 * example 500 gives READ_DURATION with an IntParam of 500.
	 */
	ReadOperationBuilder setDuration(long duration) {
		if (duration < 0L) {
			request.memBank = ReadMode.READ_INFINITELY.getValue();
		} else if (0L == duration) {
			request.memBank = ReadMode.READ_CERTAIN_COUNT.getValue();
			var antennaParam = new ReaderProtocol.ReadParams.AntennaParam();
			antennaParam.antennaId = 1;
			var item = new ReaderProtocol.ParamHolder(antennaParam);
			request.addUniqueItem(item);
		} else {
			request.memBank = ReadMode.READ_DURATION.getValue();
			var param = new ReaderProtocol.ReadParams.IntParam();
			// Values above Integer.MAX_VALUE do not fit in an int and wrap when cast.
			param.value = (int) duration;
			var item = new ReaderProtocol.ParamHolder(param);
			request.addUniqueItem(item);
		}
		// Derived from the stored mode, so it is true exactly when duration was negative.
		this.infiniteRead = ReadMode.READ_INFINITELY.getValue() == request.memBank;
		this.duration = duration;
		return this;
	}

	/**
	 * A null bank sets NONE and adds nothing to the request; otherwise the bank ID selects a
	 * TagAdditionData constant and, unless that is NONE, a matching bank operation is added.
	 */
	ReadOperationBuilder setAdditionData(BankInfo bankInfo) {
		if (bankInfo == null) {
			additionData = TagAdditionData.NONE;
			return this;
		}

		// The constant is taken at ordinal bankID + 1, so bank ID 2 selects values()[3].
		additionData = TagAdditionData.values()[bankInfo.getBankID() + 1];
		if (TagAdditionData.NONE != additionData) {
			addBankOperation(bankInfo);
		}
		return this;
	}

	int getOperationCount() {
		return request.getAntennaId();
	}

	ReaderProtocol.ReadParams getRequest() {
		return request;
	}

	ReadMode getReadMode() {
		return ReadMode.fromValue(request.memBank);
	}

	long getDuration() {
		return duration;
	}

	TagAdditionData getAdditionData() {
		return additionData;
	}

	TagReadOption getReadOption() {
		return this.readOption;
	}

	boolean isInfinite() {
		return infiniteRead;
	}

	/**
	 * Turns the bank's start address and block count into one of four parameter types chosen by
	 * bank ID 0 to 3; null is ignored and leaves the stored bank unchanged.
	 */
	ReadOperationBuilder addBankOperation(BankInfo bankInfo) {
		if (bankInfo == null) {
			return this;
		}
		switch (bankInfo.getBankID()) {
			case 0 -> {
				var param = new ReaderProtocol.ReadParams.WindowParam();
				param.offset = bankInfo.getStartAddr();
				param.length = bankInfo.getBlockcnt();
				var item = new ReaderProtocol.ParamHolder(param);
				request.addUniqueItem(item);
			}
			case 1 -> {
				var param = new ReaderProtocol.ReadParams.ThresholdParam();
				param.threshold = bankInfo.getStartAddr();
				param.level = bankInfo.getBlockcnt();
				var item = new ReaderProtocol.ParamHolder(param);
				request.addUniqueItem(item);
			}
			case 2 -> {
				var param = new ReaderProtocol.ReadParams.TagSelectParam();
				param.flags = 0;
				param.offset = bankInfo.getStartAddr();
				param.length = bankInfo.getBlockcnt();
				var item = new ReaderProtocol.ParamHolder(param);
				request.addUniqueItem(item);
			}
			case 3 -> {
				var param = new ReaderProtocol.ReadParams.SpanParam();
				param.start = bankInfo.getStartAddr();
				param.end = bankInfo.getBlockcnt();
				var item = new ReaderProtocol.ParamHolder(param);
				request.addUniqueItem(item);
			}
			// Any other bank ID adds nothing to the request, but the bank is still stored as the
			// current one.
			default -> {
			}
		}
		this.bankInfo = bankInfo;
		return this;
	}

	/**
	 * Scans the request items for a Filters object and turns each of its present filters into a
	 * BankInfo with bank, start address and value.
	 */
	BankInfo[] getBankInfos() {
		var ret = new ArrayList<BankInfo>();
		var items = request.getItems();
		for (var item : items) {
			if (!(item.getValue() instanceof ReaderProtocol.Filters)) {
				continue;
			}
			var filters = (ReaderProtocol.Filters) item.getValue();
			if (filters.filter1.isPresent()) {
				var info = new BankInfo(filters.filter1.getValue().bank);
				info.setStartAddr(filters.filter1.getValue().bitPointer);
				info.setBankValue(filters.filter1.getValue().data);
				ret.add(info);
			}
			if (filters.filter2.isPresent()) {
				var info = new BankInfo(filters.filter2.getValue().bank);
				info.setStartAddr(filters.filter2.getValue().bitPointer);
				info.setBankValue(filters.filter2.getValue().data);
				ret.add(info);
			}
			if (filters.filter3.isPresent()) {
				var info = new BankInfo(filters.filter3.getValue().bank);
				info.setStartAddr(filters.filter3.getValue().bitPointer);
				info.setBankValue(filters.filter3.getValue().data);
				ret.add(info);
			}
			// Only the first Filters item is read, so this returns at most three banks.
			break;
		}
		return ret.toArray(new BankInfo[0]);
	}

	BankInfo getBankInfo() {
		return this.bankInfo;
	}

	ReadOperationBuilder setReadOption(TagReadOption option) {
		this.readOption = option;
		return this;
	}

	/**
	 * A null hex string leaves the request as it is; otherwise the decoded bytes are added as a
	 * PasswordParam.
	 */
	ReadOperationBuilder addHexFilter(String hex) {
		if (hex == null) {
			return this;
		}

		var param = new ReaderProtocol.ReadParams.PasswordParam();
		param.password = ByteUtils.hexStr2Bytes(hex);
		var item = new ReaderProtocol.ParamHolder(param);
		request.addUniqueItem(item);
		return this;
	}

	/**
	 * Wraps the bank's ID, start address and value in a single filter and adds it as a Filters
	 * item, which getBankInfos later reads back.
	 */
	ReadOperationBuilder addBankSelect(BankInfo bankInfo) {
		var filters = new ReaderProtocol.Filters();
		var selectItem = new ReaderProtocol.Filters.Filter();
		selectItem.bank = bankInfo.getBankID();
		// The start address is cut to a short here, so values outside the short range wrap.
		selectItem.bitPointer = (short) bankInfo.getStartAddr();
		selectItem.data = bankInfo.getBankValue();
		filters.addFilter(selectItem);

		var item = new ReaderProtocol.ParamHolder(filters);
		request.addUniqueItem(item);
		return this;
	}

	enum ReadMode {
		READ_CERTAIN_COUNT(0),
		READ_DURATION(1),
		READ_INFINITELY(2);

		private final int mValue;

		ReadMode(int value) {
			this.mValue = value;
		}

		int getValue() {
			return mValue;
		}

		/**
		 * Any value other than 0 or 1 maps to READ_INFINITELY.
		 */
		static ReadMode fromValue(int value) {
			switch (value) {
				case 0:
					return READ_CERTAIN_COUNT;
				case 1:
					return READ_DURATION;
				default:
					return READ_INFINITELY;
			}
		}
	}
}
