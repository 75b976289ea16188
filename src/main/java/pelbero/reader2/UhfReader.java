/*
 * Drives a UHF reader module through a Reader driver and exposes it through the RfidReader2
 * parameter and tag-operation hooks. configure opens and connects the driver, sends CarrytoProgram
 * and picks model-dependent limits. It then registers each parameter with a converter that turns
 * reads and writes into driver commands, and finally writes region NA and a custom frequency list
 * through those converters. The converters and the inventory and tag methods share the driver and
 * the fields filter, writeMode, frequency, elargerOpen and connectedAntennas, so all of them
 * require configure to have run first.
 */
package pelbero.reader2;

import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import lombok.SneakyThrows;
import rfid.comm.Connection;
import rfid.comm.ParamStoreException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class UhfReader extends RfidReader2 {
	private String deviceName;
	/**
	 * Each configure call creates this anew, and every converter and tag method reaches the module
	 * through it.
	 */
	Reader driver;
	ModuleType model;
	/**
	 * Holds the last RegionSetting written through the REGION converter. Its read falls back on it
	 * when the module reports a custom region, and it stays null until such a write.
	 */
	Reader.RegionSetting frequency;
	/**
	 * Set by the TAG_FILTER write and passed as it stands to the SelectCommand in doInventory. It
	 * is null until a filter is written.
	 */
	Reader.BankFilter filter = null;
	/**
	 * Switched by the WRITE_MODE converter and handed to the memory-write TagOperation in
	 * doLockTag.
	 */
	Reader.WriteMode writeMode = Reader.WriteMode.WordWrite;
	/**
	 * elargerOpen is a cached state that configure sets true without asking the module.
	 * POWER_ENLARGER reads return it, and writes compare against it.
	 */
	boolean ready, elargerOpen;
	/**
	 * Chosen per model in configure before registerParams copies it, with dwellTime, as the
	 * POWER_MAX and DWELL_TIME defaults.
	 */
	int txPowerMax;
	int dwellTime;
	/**
	 * OR of four metadata flag values, sent in the ProtocolHeader of each FetchTag request in
	 * doInventory.
	 */
	int metadataFlags = Reader.MetadataFlag.MetadataFlag_AntenaID.value | Reader.MetadataFlag.MetadataFlag_Frequency.value | Reader.MetadataFlag.MetadataFlag_RSSI.value | Reader.MetadataFlag.MetadataFlag_TagReadCount.value;
	/**
	 * Antenna ids last written through INVENTORY_PARAMS. Only the two-antenna model fills it, so
	 * on other models it stays empty and the read reports no antennas.
	 */
	List connectedAntennas = new ArrayList();
	final EventDispatcher events = new EventDispatcher();
	/**
	 * Port list picked per model in configure and registered as the ANTENNA_PORTS default.
	 */
	int[] antennas;

	@Override
	public void close() {
		driver.new CommandReply();
		try {
			// A flush failure is printed rather than thrown.
			driver.flushBuffers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	@SneakyThrows
	protected void configure(ModuleType module, Connection connection) {
		ready = false;
		driver = new Reader();
		deviceName = connection.getPortName();
		model = module;
		driver.open(module, connection);
        driver.connect();
        Reader.CommandReply reply = driver.new CommandReply();
        try {
        	reply.parse(driver.sendCommand(Reader.Command.CarrytoProgram));
        } catch (Exception e) {
        	// reconnect once if the port is still open
        	if(!driver.isOpened()) throw e;
        	// The retry flushes, reconnects and resends CarrytoProgram once; if that fails too,
        	// the exception leaves configure.
        	driver.flushBuffers();
        	driver.connect();
        	reply.parse(driver.sendCommand(Reader.Command.CarrytoProgram));
        }
        // The enlarger is assumed open without a query; POWER_ENLARGER sends a command only on a
        // change from this cached value.
        elargerOpen = true;
        // MT100_ONEANTS gets power limit 2300, dwell 500 and port 1; every other model gets 3300,
        // 2000 and ports 1 and 2.
        if (module == ModuleType.MT100_ONEANTS) {
        	txPowerMax = 2300;
        	dwellTime = 500;
        	antennas = new int[] {1};
        } else {
        	txPowerMax = 3300;
        	dwellTime = 2000;
        	antennas = new int[] {1, 2};
        }
        
        // This must follow the model branch, because registration copies txPowerMax, dwellTime and
        // antennas as defaults. It must precede the setParameter calls, whose keys it registers.
        registerParams();
        // Writing REGION sends FrequencySelect and records the setting in frequency; the
        // FREQUENCIES write after it sends CustomFrequencySelect with the list below.
        setParameter(ParamKey.REGION, RegionCode.NA);
        // Five channels spaced 500 apart, from 913750 to 915750.
        int[] frequencies = new int[] {913750, 914250, 914750, 915250, 915750};
        setParameter(ParamKey.FREQUENCIES, frequencies);
	}

	private void registerParams() {
		// Registration restarts from an empty table on every configure call.
		clearParameters();

		registerParameter(ParamKey.VERSION, String.class, null, false, new VersionGetter(this));

		// DEVICE_INFO maps straight onto the driver's network settings for both read and write.
		registerParameter(ParamKey.DEVICE_INFO, DeviceInfo.class, null, true, new Converter() {

            @Override
            public Object read(Object value) throws ParamStoreException, ErrorCodeException {
                return driver.getNetworkSettings();
            }

            @Override
            public Object write(Object value) throws ParamStoreException {
                DeviceInfo info = (DeviceInfo)value;
                driver.setNetworkSettings(info);
                return value;
            }
        });

		// The read reports connectedAntennas as Gen2 InventoryParams. The write acts only on the
		// two-antenna model and otherwise returns the value untouched.
		registerParameter(ParamKey.INVENTORY_PARAMS, ReaderConfig2.class, new InventoryParams(new int[] {}), true, new Converter() {
			@Override
			public Object read(Object value) {
				int[] arr = Reader.ToIntArray(connectedAntennas);
				return new InventoryParams(arr, TagProtocol.Gen2);
			}

			@Override
			public Object write(Object value) throws ParamStoreException, ConverterException, ErrorCodeException {
				if(model == ModuleType.MT200_TWOANTS) {
					InventoryParams ip = (InventoryParams)value;
					// The stored list is replaced, not merged, before the same ids are packed into
					// a bit mask for SetAnt.
					connectedAntennas.clear();
					for(int i = 0; i < ip.getTagIds().length; i++)
						connectedAntennas.add(ip.getTagIds()[i]);
					Reader.BitMask b = driver.new BitMask(ip.getTagIds());
                    driver.sendCommandWithData(Reader.Command.SetAnt, b.toBytes());
				}
				return value;
			}
		});

		// DefaultIntGetter turns a null stored value into 0, so the tag methods that read this key
		// as a word count get 0 when none was set.
		registerParameter(ParamKey.ACCESS_PASSWORD, Credential.class, null, false, new DefaultIntGetter(this));

		registerParameter(ParamKey.GPI_LIST, int[].class, null, false, null);
		registerParameter(ParamKey.GPO_LIST, int[].class, null, false, null);
		registerParameter(ParamKey.MODEL, String.class, null, false, null);
		registerParameter(ParamKey.CHECK_PORT, Boolean.class, null, true, null);
		registerParameter(ParamKey.BAUD_RATE, Integer.class, null, true, new Converter() {

            @Override
            public Object read(Object value) {
                return null;
            }

            @Override
            public Object write(Object value) {
                return null;
            }
        });
		registerParameter(ParamKey.TEMPERATURE, Integer.class, null, false, null);
		registerParameter(ParamKey.ANTENNA_PORTS, int[].class, antennas, false, null);
		// Only WORD_ONLY selects WordWrite, and any other AccessMode selects BlockWrite. The read
		// reports BLOCK_ONLY for anything but WordWrite.
		registerParameter(ParamKey.WRITE_MODE, AccessMode.class, AccessMode.WORD_ONLY, true, new Converter() {

            @Override
            public Object read(Object value) {
                if (writeMode ==  Reader.WriteMode.WordWrite)
                    return AccessMode.WORD_ONLY;
                return AccessMode.BLOCK_ONLY;
            }

            @Override
            public Object write(Object value) {
                AccessMode accessMode = (AccessMode)value;
                if (accessMode == AccessMode.WORD_ONLY) {
                    writeMode = Reader.WriteMode.WordWrite;
                    return value;
                }
                writeMode = Reader.WriteMode.BlockWrite;
                return value;
            }
        });

		// READ_POWER and WRITE_POWER send the same GetRFPower and RFPwdSet commands, so a write
		// through either key changes what both read.
		registerParameter(ParamKey.READ_POWER, Integer.class, null, true, new RfidReader2.Converter()
        {

            @Override
            public Object read(Object obj)
            {
                Reader.CommandReply reply = driver.new CommandReply();
                reply.parse(driver.sendCommand(Reader.Command.GetRFPower));
                Reader.PowerSetting setting = driver.new PowerSetting(reply.getFlag());
                return setting.getPower();
            }

            @Override
            public Object write(Object value)
            	throws ParamStoreException, ConverterException, ErrorCodeException
            {
                int power = ((Integer)value).intValue();
                Reader.PowerSetting setting = driver.new PowerSetting(power);
                Reader.CommandReply reply = driver.new CommandReply();
                reply.parse(driver.sendCommandWithData(Reader.Command.RFPwdSet, setting.toBytes()));
                return value;
            }
        });

		registerParameter(ParamKey.WRITE_POWER, Integer.class, null, true, new Converter() {

            @Override
            public Object read(Object value) {
                Reader.CommandReply reply = driver.new CommandReply();
                reply.parse(driver.sendCommand(Reader.Command.GetRFPower));
                Reader.PowerSetting setting = driver.new PowerSetting(reply.getFlag());
                return setting.getPower();
            }

            @Override
            public Object write(Object value) throws ParamStoreException, ConverterException, ErrorCodeException {
            	int power = ((Integer)value).intValue();
                Reader.PowerSetting setting = driver.new PowerSetting(power);
                Reader.CommandReply reply = driver.new CommandReply();
                reply.parse(driver.sendCommandWithData(Reader.Command.RFPwdSet, setting.toBytes()));
                return value;
            }
        });

		// The write keeps a BankFilter built from the TagData2 for later inventories. The read
		// turns it back with toFilter, or gives null if none was set.
		registerParameter(ParamKey.TAG_FILTER, TagTarget.class, null, true, new Converter() {

			@Override
			public Object read(Object value) {
				return filter == null ? null : filter.toFilter();
			}

			@Override
			public Object write(Object value) throws ErrorCodeException {
				TagData2 tagData = (TagData2)value;
				filter = driver.new BankFilter(tagData);
				return value;
			}
        });

		// COMMAND_TIMEOUT feeds each tag method's TagOperation and is also the retry window in
		// doLockTag and doReadTagData.
		registerParameter(ParamKey.COMMAND_TIMEOUT, Integer.class, 1000, true, null);
		registerParameter(ParamKey.CONNECTED_ANTENNAS, int[].class, new int[] {0}, false, new ConnectedAntennaGetter(this));

		registerParameter(ParamKey.SESSION, SessionId.class, SessionId.Session0, true, new Converter() {
			@Override
			public Object read(Object value) throws ErrorCodeException {
                Reader.CommandReply reply = driver.new CommandReply();
                reply.parse(driver.sendCommand(Reader.Command.GetCurrentSession));
                // The reply flag is used as an index into SessionId.values().
                return (SessionId) Enums.fromIndex(SessionId.values(), reply.getFlag());
			}

			@Override
			public Object write(Object value) throws ParamStoreException, ConverterException, ErrorCodeException {
				// The enum ordinal goes out as a single byte, so the constant at ordinal 2 is sent
				// as byte 2.
				byte[] arr = new byte[] {(byte) ((SessionId)value).ordinal()};
                Reader.CommandReply reply = driver.new CommandReply();
                reply.parse(driver.sendCommandWithData(Reader.Command.SetSession, arr));
				return value;
			}
        });

		registerParameter(ParamKey.REGION, RegionCode.class, null, true, new Converter() {
			@Override
			public Object read(Object value) {
                Reader.CommandReply reply = driver.new CommandReply();
                reply.parse(driver.sendCommand(Reader.Command.GetCurrentFrequency));
                Reader.RegionSetting setting = driver.new RegionSetting(reply.getFlag());

                // a custom region is not reported back, so the last one set is returned
                if (setting.getRegionCode() != Reader.RegionCode.Custom) {
                    return setting.getRegion();
                }
                return frequency.getRegion();
			}

			@Override
			public Object write(Object value) throws ParamStoreException, ConverterException, ErrorCodeException {
				Reader.RegionSetting setting = driver.new RegionSetting((RegionCode)value);
                Reader.CommandReply reply = driver.new CommandReply();
                reply.parse(driver.sendCommandWithData(Reader.Command.FrequencySelect, setting.toBytes()));
                // frequency is updated only after the FrequencySelect reply is parsed, so the
                // read's custom-region fallback reflects this write.
                frequency = setting;
				return value;
			}
        });

		registerParameter(ParamKey.POWER_ENLARGER, Boolean.class, null, true, new Converter() {
			@Override
			public Object read(Object value) {
				return elargerOpen;
			}
			@Override
			public Object write(Object value) {
				boolean isOpen = (Boolean)value;
				// A command goes out only when the requested state differs from the cache. Writing
				// true right after configure sends nothing, because elargerOpen starts true.
				if (isOpen && elargerOpen != isOpen) {
					driver.sendCommand(Reader.Command.OpenPwdElarger);
					elargerOpen = isOpen;
				}
				else if (!isOpen && elargerOpen != isOpen) {
					driver.sendCommand(Reader.Command.ClosePwdElarger);
					elargerOpen = isOpen;
				}
				return value;
			}
        });

		// These defaults are the values configure set for the current model, copied at
		// registration.
		registerParameter(ParamKey.POWER_MAX, Integer.class, txPowerMax, true, null);
		registerParameter(ParamKey.DWELL_TIME, Integer.class, dwellTime, true, null);
		registerParameter(ParamKey.TAG_PROTOCOL, TagProtocol.class, TagProtocol.Gen2, true, null);
		// SUPPORTED_REGIONS is a fixed list of four regions, not queried from the module.
		registerParameter(ParamKey.SUPPORTED_REGIONS, RegionCode[].class,
				new RegionCode[] {RegionCode.China, RegionCode.Europe3, RegionCode.Korea, RegionCode.NA}, true, null);
		registerParameter(ParamKey.TAG_OP_ANTENNA, Integer.class, 1, true, null);
		registerParameter(ParamKey.TAG_OP_PROTOCOL, TagProtocol.class, TagProtocol.Gen2, true, null);
        registerParameter(ParamKey.FREQUENCIES, int[].class, null, true, new Converter()
        {

            @Override
            public Object read(Object value)
            	throws ErrorCodeException
            {
                Reader.CommandReply reply = driver.new CommandReply();
                reply.parse(driver.sendCommand(Reader.Command.GetCurrentFrequency));
                // A reply longer than one byte carries a frequency list in its data. A one-byte
                // reply is decoded from its flag, as the REGION read does.
                if (reply.getLength() > 1)
                {
                    Reader.RegionSetting setting = driver.new RegionSetting(reply.getData());
                    return setting.getFrequencies();
                } else {
                    Reader.RegionSetting setting = driver.new RegionSetting(reply.getFlag());
                    return setting.getFrequencies();
                }
            }

            @Override
            public Object write(Object value)
            	throws ParamStoreException, ConverterException, ErrorCodeException
            {
                int frequencies[] = (int[])value;
                // The list is packed by TagIdList and sent with CustomFrequencySelect.
                Reader.TagIdList frequencyList = driver.new TagIdList(frequencies);
                Reader.CommandReply reply = driver.new CommandReply();
                reply.parse(driver.sendCommandWithData(Reader.Command.CustomFrequencySelect, frequencyList.toBytes()));
                return value;
            }

        });
	}

	@Override
	public EventDispatcher getEventSource() {
		return events;
	}

	@Override
	protected TagRecord[] doInventory(long snr) throws RfidException {
		List tagsList = new Vector();
		// maxM keeps the driver timeout to restore in finally; with a timeout of 1000 and snr 500,
		// the inventory runs under 1500.
		int maxM = driver.getTimeout();
		try {
			driver.setTimeout((int)(maxM + snr));
			Reader.CommandReply reply = driver.new CommandReply();
			// The SelectCommand carries snr and the current TAG_FILTER filter, which may be null.
			Reader.SelectCommand b = driver.new SelectCommand((int)snr, filter);
			reply.parse(driver.sendCommandWithData(Reader.Command.MuliteTagInventry, b.toBytes()));
			// The frame header gives how many tags the module holds for FetchTag.
			Reader.FrameHeader header = driver.new FrameHeader(reply.getData());
			// i counts tags fetched so far; for example, a header count of 5 fetched in batches of
			// 3 and 2 takes two FetchTag rounds.
			int i = 0;
			// fetch the buffered tags until all counted ones are read
			while (header.getCount() > i) {
				Reader.ProtocolHeader ph = driver.new ProtocolHeader(metadataFlags);
				reply.parse(driver.sendCommandWithData(Reader.Command.FetchTag, ph.toBytes()));
				Reader.InventoryResponse response = driver.new InventoryResponse(reply.getData());
		        tagsList.addAll(Arrays.asList(response.getTags()));
		        i += response.getTagCount();
		        try {
					// A 30 ms pause separates FetchTag rounds.
					Thread.sleep(30);
				} catch (InterruptedException e1) {
					// An interrupt restores the thread's interrupt flag and ends fetching, and the
					// tags collected so far are still returned.
					Thread.currentThread().interrupt();
					break;
				}
			}
		} catch (ErrorCodeException ex) {
			// NO_TAG_FOUND is an empty result, not an error. The finally block restores the timeout on every path.
			if (ex.getCode() == Reader.ResponseCode.NO_TAG_FOUND.value) {
				return new TagRecord[0];
			}
			// Any other error code propagates after finally restores the timeout.
			throw ex;
		} finally {
			driver.setTimeout(maxM);
		}
		return (TagRecord[])tagsList.toArray(new TagRecord[0]);
	}

	@Override
	protected void stop() {
	}

	@Override
	protected void readFor(int snr) {
	}

	@Override
	protected void doUpdateFirmware(String filename, RfidFirmwareUpdateListener listener) {
	}

	@Override
	protected void doWriteTag(TagTarget target, int firstWord) throws RfidException {
		TagData2 tag = (TagData2)target;
		Reader.BankFilter b = driver.new BankFilter(tag);
		// COMMAND_TIMEOUT is narrowed to short for this TagOperation; the default 1000 fits.
		int timeout = ((Integer)readParameter(ParamKey.COMMAND_TIMEOUT)).intValue();
		// firstWord is encoded by IntValue and sent together with the target's BankFilter.
		Reader.IntValue word1 = driver.new IntValue(firstWord);
		Reader.CommandReply reply = driver.new CommandReply();
		Reader.TagOperation ub = driver.new TagOperation((short)timeout, b, word1.toBytes());
		reply.parse(driver.sendCommandWithData(Reader.Command.KillTag, ub.toBytes()));
	}

    @Override
    @SneakyThrows
    protected void doLockTag(TagTarget target, MemoryBank bank, int index, short[] data) {
        TagData2 tag = (TagData2) target;
        Reader.BankFilter filter = driver.new BankFilter(tag);
        int timeout = (Integer) readParameter(ParamKey.COMMAND_TIMEOUT);
        // The ACCESS_PASSWORD value is used as the word count, 0 when none is stored.
        int wordCount = (Integer) readParameter(ParamKey.ACCESS_PASSWORD);
        Reader.IntValue wc = driver.new IntValue(wordCount);

        // Each 16-bit word becomes two bytes, high byte first, so 0x1234 becomes 0x12, 0x34.
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            bytes[i*2] = (byte) ((data[i] >> 8) & 0xff);
            bytes[i*2 + 1] = (byte) (data[i] & 0xff);
        }

        Reader.CommandReply reply = driver.new CommandReply();
        // writeMode, set through WRITE_MODE, decides word or block writing for this request.
        Reader.TagOperation b = driver.new TagOperation(timeout, bank, index, bytes, filter, null, wc.toBytes(), writeMode);
        ErrorCodeException e0 = null;
        // st marks the start. Each ErrorCodeException is kept in e0, and the first reply that
        // parses without one ends the loop.
        int st = (int) System.currentTimeMillis();
        // retry until the command timeout has elapsed
        while ((int) System.currentTimeMillis() < st + timeout) {
            try {
                reply.parse(driver.sendCommandWithData(Reader.Command.WriteTagMem, b.toBytes()));
                break;
            } catch( ErrorCodeException e ) {
                e0 = e;
            }
        }
        // A non-OK result raises the last recorded error, or a generic Failed error when no
        // attempt threw.
        if (reply.getResultCode() != Reader.ResponseCode.OK) {
            if (e0 == null)
                throw new ErrorCodeException(RfidException.ErrorType.UNDEFINE_EORROR, "Failed");
            else
                throw e0;
        }
    }

	@Override
	protected void doKillTag(TagTarget target, FlagBase flags) throws RfidException {
		TagData2 tag = (TagData2)target;
		Reader.BankFilter b = driver.new BankFilter(tag);
		int timeout = ((Integer)readParameter(ParamKey.COMMAND_TIMEOUT)).intValue();
		int wordCount = ((Integer)readParameter(ParamKey.ACCESS_PASSWORD)).intValue();
		Reader.IntValue wc = driver.new IntValue(wordCount);
		// flags must be InventoryFlags, whose mask and value go into the TagOperation unchanged;
		// any other FlagBase fails the cast.
		InventoryFlags fl = (InventoryFlags)flags;
		Reader.CommandReply reply = driver.new CommandReply();
		Reader.TagOperation ub = driver.new TagOperation(timeout, b, wc.toBytes(), fl.mask, fl.value);
		reply.parse(driver.sendCommandWithData(Reader.Command.LockTag, ub.toBytes()));
	}

	@Override
	@SneakyThrows
	protected short[] doReadTagData(TagTarget target, MemoryBank bank, int address, int length) {
		TagData2 tag = (TagData2)target;
		Reader.BankFilter b = driver.new BankFilter(tag);
		int timeout = ((Integer)readParameter(ParamKey.COMMAND_TIMEOUT)).intValue();
		int wordCount = ((Integer)readParameter(ParamKey.ACCESS_PASSWORD)).intValue();
		Reader.IntValue wc = driver.new IntValue(wordCount);
		Reader.CommandReply reply = driver.new CommandReply();
		// Requests length words at address in bank, filtered by the target and carrying the
		// ACCESS_PASSWORD word count.
		Reader.TagOperation b0 = driver.new TagOperation(timeout, bank, address, length, b, null, wc.toBytes());
		// e0 keeps the last ErrorCodeException so the failure branch below can rethrow it.
		ErrorCodeException e0 = null;
		int st = (int) System.currentTimeMillis();
		// retry until the command timeout has elapsed
		while ((int) System.currentTimeMillis() < st + timeout) {
			try {
				reply.parse(driver.sendCommandWithData(Reader.Command.ReadTagMem, b0.toBytes()));
				break;
			} catch( ErrorCodeException e ) {
				e0 = e;
			}
		}
		// Success is judged by reply data being present, not by the result code. Without data, the
		// last error or a generic Failed error is thrown.
		if (reply.getData() == null) {
			if (e0 == null)
				throw new ErrorCodeException(RfidException.ErrorType.UNDEFINE_EORROR, "Failed");
			throw e0;
		}
		// Response decodes the reply data into the returned 16-bit words.
		return driver.new Response(reply.getData()).getWords();
	}

}
