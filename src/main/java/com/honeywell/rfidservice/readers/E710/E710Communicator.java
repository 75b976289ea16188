package com.honeywell.rfidservice.readers.E710;

import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;
import com.honeywell.rfidservice.rfid.TagAdditionData;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.rfid.WorkMode;
import com.honeywell.rfidservice.utils.ByteUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import app.channel.Channel;
import app.comm.BaseCommunication;
import app.comm.Communicator;
import app.listener.ResponseListener;
import app.listener.TagFilter;
import app.log.Log2;
import app.rfid.ReaderException;
import app.rfid.ReaderModel;

/**
 * The E710 module on a channel: each call sends ReaderProtocol's frames and hands the module's
 * reply to its parsers. A reply carries its command's category with the response flag 0x20 and
 * its code; an error reply is the one isResponseMatch finds, its first two bytes the error. Tag
 * reports (flags 0x10 and 2) go to the response listeners, or to a synchronous read collecting
 * them.
 */
public class E710Communicator extends BaseCommunication {
    private static final long TIMEOUT_MS = 1000;
    private static final int UPGRADE_CHUNK = 128;
    /** A tag's EPC starts at this word of its EPC bank, after the CRC and the PC. */
    private static final int EPC_WORD = 2;

    private volatile int readBank = -1;
    private volatile TagReadOption readOption;
    /** The tags of a synchronous read by EPC, while one runs. */
    private volatile Map<String, TagData> collected;

    E710Communicator(Channel channel) {
        super(channel);
    }

    public static class Builder {
        private Channel channel;

        public Builder setChannel(Channel channel) {
            this.channel = channel;
            return this;
        }

        public Communicator build() {
            return new E710Communicator(channel);
        }
    }

    private interface Step {
        void run() throws ReaderException;
    }

    private interface Parser<T> {
        T parse(ReaderProtocol.Frame reply) throws ReaderException;
    }

    /** Sends the frame and gives the module's reply; a null frame or an error reply throws. */
    private ReaderProtocol.Frame request(ReaderProtocol.Frame frame) throws ReaderException {
        if (frame == null) {
            throw new ReaderException("Invalid parameters");
        }
        byte[] request = frame.encode();
        byte[] reply = sendAndReceive(request, TIMEOUT_MS, E710Communicator::answers);
        if (ReaderProtocol.isResponseMatch(request, reply)) {
            throw new ReaderException("Command " + request[4] + " failed, error " + ByteUtils.bytes2Short(reply, 5, true));
        }
        return ReaderProtocol.parseResponse(reply).frame;
    }

    private static boolean answers(byte[] request, byte[] reply) {
        return ReaderProtocol.isResponseMatch(request, reply) || (reply[4] == request[4] && reply[3] == (byte) (request[3] | 0x20));
    }

    private boolean attempt(Step step) {
        try {
            step.run();
            return true;
        } catch (ReaderException e) {
            Log2.logException(e);
            return false;
        }
    }

    /** The parsed reply to the frame; null when the module fails it. */
    private <T> T query(ReaderProtocol.Frame frame, Parser<T> parser) {
        try {
            return parser.parse(request(frame));
        } catch (ReaderException e) {
            Log2.logException(e);
            return null;
        }
    }

    private ReaderProtocol.InventoryParams inventoryParams() throws ReaderException {
        ReaderProtocol.InventoryParams params = ReaderProtocol.parseInventoryParam(request(ReaderProtocol.buildQueryEpcBdParam()));
        if (params == null) {
            throw new ReaderException("No inventory parameters");
        }
        return params;
    }

    private void setInventoryParams(Object... values) throws ReaderException {
        ReaderProtocol.InventoryParams params = new ReaderProtocol.InventoryParams();
        for (Object value : values) {
            params.add(new ReaderProtocol.ParamHolder<>(value));
        }
        request(ReaderProtocol.buildInventoryParam(params));
    }

    private ReaderProtocol.InventoryParams.TripleParam withQ(int q) throws ReaderException {
        return inventoryParams().get(ReaderProtocol.InventoryParams.TripleParam.class).setFirst(q);
    }

    private static ReaderProtocol.Filters filtersOf(BankInfo... banks) {
        ReaderProtocol.Filters filters = new ReaderProtocol.Filters();
        for (BankInfo bank : banks) {
            ReaderProtocol.Filters.Filter filter = new ReaderProtocol.Filters.Filter();
            filter.bank = bank.getBankID();
            filter.bitPointer = (short) bank.getStartAddr();
            filter.data = bank.getBankValue();
            filters.addFilter(filter);
        }
        return filters;
    }

    /** The EPC bank from the EPC's first word, holding that EPC. */
    private static BankInfo epcBank(String epc) {
        BankInfo bank = new BankInfo(epc, 1);
        bank.setStartAddr(EPC_WORD);
        return bank;
    }

    private static byte[] password(String hex) {
        return hex == null ? new byte[4] : ByteUtils.hexStr2Bytes(hex);
    }

    private static BankInfo bankOf(TagAdditionData data) {
        return new BankInfo(TagAdditionData.getBankId(data));
    }

    /** Selects the tags the next operations work on; no bank selects every tag. */
    private void select(ReaderProtocol.Filters filters) throws ReaderException {
        request(ReaderProtocol.buildSetFilter(filters));
    }

    private void startRead(ReadOperationBuilder operation) throws ReaderException {
        readBank = TagAdditionData.getBankId(operation.getAdditionData());
        readOption = operation.getReadOption();
        select(filtersOf(operation.getBankInfos()));
        request(ReaderProtocol.buildReadTag(operation.getRequest()));
    }

    /**
     * Runs the read and gives the tags it reports, one per EPC with counts and RSSI summed. A timed
     * read is stopped after its time; a counted one is answered once its round is done.
     */
    private List<TagData> collect(ReadOperationBuilder operation) throws ReaderException {
        Map<String, TagData> tags = new LinkedHashMap<>();
        collected = tags;
        try {
            startRead(operation);
            if (operation.getDuration() > 0) {
                Thread.sleep(operation.getDuration());
                request(ReaderProtocol.buildStop());
            }
        } catch (InterruptedException e) {
            throw new ReaderException("Read interrupted");
        } finally {
            collected = null;
        }
        synchronized (tags) {
            return new ArrayList<>(tags.values());
        }
    }

    private void deliver(TagData tag) {
        Map<String, TagData> tags = collected;
        if (tags == null) {
            TagReadData[] read = {new TagReadData(tag)};
            for (ResponseListener listener : getResponseListeners()) {
                listener.onTagRead(read);
            }
            return;
        }
        synchronized (tags) {
            TagData known = tags.putIfAbsent(ByteUtils.bytes2HexStr_v3(tag.epc), tag);
            if (known != null) {
                known.count += tag.count;
                known.rssi += tag.rssi;
            }
        }
    }

    private TagReadData[] toReadData(List<TagData> tags) {
        TagReadData[] read = new TagReadData[tags.size()];
        for (int i = 0; i < read.length; i++) {
            read[i] = new TagReadData(tags.get(i));
        }
        return read;
    }

    @Override
    public boolean handleCommand(byte[] data, int offset, int length) {
        ReaderProtocol.ParsedFrame parsed = ReaderProtocol.parseFrame(data, offset, length, null, null);
        if (parsed == null || !ReaderProtocol.hasExtendedFlag(parsed.frame) || !ReaderProtocol.hasTypeBit2(parsed.frame)) {
            // A reply: queued for the request waiting on it.
            return true;
        }
        TagData tag = ReaderProtocol.parseTagData(parsed.frame, readBank, readOption);
        if (tag != null) {
            deliver(tag);
        }
        return false;
    }

    @Override
    protected ParseResult parseFrame(byte[] buffer, int offset, int length) {
        return ReaderProtocol.findFrame(buffer, offset, length);
    }

    @Override
    public ReaderSettings parseSettings(byte[] response) {
        ParseResult found = ReaderProtocol.findFrame(response, 0, response.length);
        ReaderSettings settings = new ReaderSettings();
        settings.enabled = found.complete;
        settings.retries = found.offset;
        settings.timeout = found.complete ? found.length : 0;
        return settings;
    }

    /** The probe: a reader-information query, in one round. */
    @Override
    public byte[] readRawResponse(int round) {
        return round == 0 ? ReaderProtocol.buildQueryReaderInfo().encode() : null;
    }

    @Override
    public ReaderModel getDeviceInfo() {
        return ReaderModel.E710;
    }

    @Override
    public boolean read(TagReadOption option) {
        return read(TagAdditionData.NONE, option);
    }

    @Override
    public boolean read(TagAdditionData data, TagReadOption option) {
        return attempt(() -> startRead(new ReadOperationBuilder().setDuration(-1).setReadOption(option).setAdditionData(bankOf(data))));
    }

    @Override
    public boolean writeBankTag(BankInfo mask, TagAdditionData data, TagReadOption option) {
        return attempt(() -> startRead(new ReadOperationBuilder().setDuration(-1).setReadOption(option)
                .setAdditionData(bankOf(data)).addBankSelect(mask)));
    }

    @Override
    public boolean copyBankWithOption(BankInfo mask, BankInfo target, TagReadOption option) {
        ReadOperationBuilder operation = new ReadOperationBuilder().setDuration(-1).setReadOption(option).setAdditionData(target);
        return attempt(() -> startRead(mask == null ? operation : operation.addBankSelect(mask)));
    }

    @Override
    public boolean stopRead() {
        return attempt(() -> request(ReaderProtocol.buildStop()));
    }

    @Override
    public TagReadData[] syncRead(int millis) {
        return syncRead(TagAdditionData.NONE, millis);
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData data, int millis) {
        try {
            return toReadData(collect(new ReadOperationBuilder().setDuration(millis).setAdditionData(bankOf(data))));
        } catch (ReaderException e) {
            Log2.logException(e);
            return null;
        }
    }

    @Override
    public String readTagData(String epc, int bank, int start, int count, String password) throws ReaderException {
        BankInfo bankInfo = new BankInfo(bank);
        bankInfo.setStartAddr(start);
        bankInfo.setBlockcnt(count);
        List<TagData> tags = collect(new ReadOperationBuilder().setDuration(0).addHexFilter(password)
                .setAdditionData(bankInfo).addBankSelect(epcBank(epc)));
        if (tags.isEmpty()) {
            throw new ReaderException("No tag " + epc);
        }
        if (tags.get(0).errorCode != 0) {
            throw new ReaderException("Tag " + epc + " error " + tags.get(0).errorCode);
        }
        return ByteUtils.bytes2HexStr_v3(tags.get(0).additionData);
    }

    /** The hex digits written, from the words the module wrote; -1 when it failed. */
    @Override
    public int writeTagData(String epc, int bank, int start, String password, String data) {
        ReaderProtocol.WriteParams params = new ReaderProtocol.WriteParams();
        params.antennaIds.add(1);
        params.bank = bank;
        params.offset = start;
        params.data = ByteUtils.hexStr2Bytes(data);
        ReaderProtocol.WriteParams.WritePassword writePassword = new ReaderProtocol.WriteParams.WritePassword();
        writePassword.password = password == null ? null : password(password);
        params.items.add(new ReaderProtocol.ParamHolder<>(writePassword));
        params.items.add(new ReaderProtocol.ParamHolder<>(filtersOf(epcBank(epc))));
        try {
            return 4 * ByteUtils.bytes2Short(request(ReaderProtocol.buildWriteTag(params)).payload, true);
        } catch (ReaderException e) {
            Log2.logException(e);
            return -1;
        }
    }

    @Override
    public boolean lockTag(String epc, Gen2.LockBank lockBank, Gen2.LockType lockType, String password) throws ReaderException {
        ReaderProtocol.LockParams params = new ReaderProtocol.LockParams();
        params.antennaIds.add(1);
        params.mask = ReaderProtocol.LockParams.lockBankIndex(lockBank);
        params.action = ReaderProtocol.LockParams.lockTypeIndex(lockType);
        ReaderProtocol.LockParams.LockPassword lockPassword = new ReaderProtocol.LockParams.LockPassword();
        lockPassword.password = password(password);
        params.items.add(new ReaderProtocol.ParamHolder<>(lockPassword));
        select(filtersOf(epcBank(epc)));
        request(ReaderProtocol.buildLockTag(params));
        return true;
    }

    @Override
    public boolean killTag(String epc, String password) {
        ReaderProtocol.KillParams params = new ReaderProtocol.KillParams();
        params.antennaIds.add(1);
        params.password = password(password);
        params.addItem(new ReaderProtocol.ParamHolder<>(filtersOf(epcBank(epc))));
        return attempt(() -> request(ReaderProtocol.buildKillTag(params)));
    }

    @Override
    public String getSoftwareVersion() {
        return query(ReaderProtocol.buildQueryReaderInfo(), ReaderProtocol::parseVersion);
    }

    @Override
    public String getHardwareVersion() {
        return query(ReaderProtocol.buildQueryBasebandVer(), ReaderProtocol::parseBasebandVersion);
    }

    @Override
    public float getTemperature() throws ReaderException {
        return ReaderProtocol.parseRfidTemp(request(ReaderProtocol.buildQueryRfidTemp()));
    }

    @Override
    public AntennaPower[] getAntennaPower() {
        return query(ReaderProtocol.buildQueryReaderPower(), ReaderProtocol::parseReaderPower);
    }

    @Override
    public boolean setAntennaPower(AntennaPower[] powers) {
        return attempt(() -> request(ReaderProtocol.buildSetReaderPower(powers)));
    }

    @Override
    public Region getRegion() throws ReaderException {
        return ReaderProtocol.parseFrequencyBand(request(ReaderProtocol.buildQueryRfFreq())).toRegion();
    }

    @Override
    public boolean setRegion(Region region) {
        FrequencyBand band = FrequencyBand.of(region);
        return band != null && attempt(() -> request(ReaderProtocol.buildSetRfFrequency(band)));
    }

    @Override
    public RegionV2[] getAllRegions() {
        return FrequencyBand.values();
    }

    @Override
    public RegionV2[] getSupportRegions() {
        List<FrequencyBand> bands = query(ReaderProtocol.buildGetSupportFrequencyBand(), ReaderProtocol::parseFrequencyBands);
        return bands == null ? new RegionV2[0] : bands.toArray(new RegionV2[0]);
    }

    @Override
    public int[] getEntireFreqHopTable(Region region) throws ReaderException {
        FrequencyBand band = FrequencyBand.of(region);
        if (band == null) {
            throw new ReaderException("No band for region " + region);
        }
        return band.channels();
    }

    /** The frequencies of the channels the module hops over. */
    @Override
    public int[] getFreqHopTable() throws ReaderException {
        int[] channels = ReaderProtocol.parseIdList(request(ReaderProtocol.buildQueryWorkFreq()));
        if (channels == null) {
            throw new ReaderException("No hop table");
        }
        int[] table = FrequencyBand.getAllHopTable();
        int[] freqs = new int[channels.length];
        for (int i = 0; i < freqs.length; i++) {
            freqs[i] = table[channels[i]];
        }
        return freqs;
    }

    /** Hops over the given frequencies, each sent as its channel in the hop table. */
    @Override
    public boolean setFreqHopTable(List freqs) {
        List<Integer> table = new ArrayList<>();
        for (int freq : FrequencyBand.getAllHopTable()) {
            table.add(freq);
        }
        List<Integer> channels = new ArrayList<>();
        for (Object freq : freqs) {
            if (table.contains(freq)) {
                channels.add(table.indexOf(freq));
            }
        }
        ReaderProtocol.FrequencyConfig config = new ReaderProtocol.FrequencyConfig();
        config.mode = ReaderProtocol.FrequencyMode.NOT_AUTO;
        config.addChannels(channels.toArray(new Integer[0]));
        return !channels.isEmpty() && attempt(() -> request(ReaderProtocol.buildSetFrequencyConfig(config)));
    }

    @Override
    public Gen2.Session getSession() {
        try {
            return inventoryParams().get(ReaderProtocol.InventoryParams.Session.class).toGen2Session();
        } catch (ReaderException e) {
            Log2.logException(e);
            return null;
        }
    }

    @Override
    public boolean setSession(Gen2.Session session) {
        return attempt(() -> setInventoryParams(ReaderProtocol.InventoryParams.Session.fromInt(session.ordinal())));
    }

    /** The profile is the baseband speed's 1-based index. */
    @Override
    public int getProfile() throws ReaderException {
        return inventoryParams().get(ReaderProtocol.InventoryParams.EpcBaseBandSpeed.class).getIndex();
    }

    @Override
    public boolean setProfile(int profile) {
        return attempt(() -> setInventoryParams(ReaderProtocol.InventoryParams.EpcBaseBandSpeed.fromIndex(profile)));
    }

    @Override
    public boolean setTarget(int target) {
        return attempt(() -> setInventoryParams(new ReaderProtocol.InventoryParams.TargetParam().setTarget(target)));
    }

    /** Q is the first of the three Q bytes; the other two are kept. */
    @Override
    public boolean setQ(int q) {
        return attempt(() -> setInventoryParams(withQ(q)));
    }

    @Override
    public boolean setWorkMode(WorkMode mode) {
        return attempt(() -> setInventoryParams(ReaderProtocol.InventoryParams.Session.fromInt(mode.session.ordinal()),
                ReaderProtocol.InventoryParams.EpcBaseBandSpeed.fromIndex(mode.profileId),
                new ReaderProtocol.InventoryParams.TargetParam().setTarget(mode.target), withQ(mode.Q)));
    }

    /** Streams a software image to the module, then reboots it. */
    @Override
    public boolean readTagWithCallback(String path, TagFilter filter, boolean useCallback) {
        return upgrade(path, filter, false);
    }

    /** Streams a baseband image to the module, then reboots it. */
    @Override
    public boolean writeTagWithCallback(String path, TagFilter filter, boolean useCallback) {
        return upgrade(path, filter, true);
    }

    private static ReaderProtocol.Frame upgradeFrame(boolean baseband, byte[] chunk) {
        CRC32 crc = new CRC32();
        if (chunk != null) {
            crc.update(chunk);
        }
        int value = (int) crc.getValue();
        return baseband ? ReaderProtocol.buildBdSoftUpgrade(value, chunk) : ReaderProtocol.buildSoftUpgrade(value, chunk);
    }

    /** The image goes in chunks, each with its CRC-32; an empty chunk ends it. */
    private boolean upgrade(String path, TagFilter filter, boolean baseband) {
        try {
            byte[] image = Files.readAllBytes(Paths.get(path));
            int sent = 0;
            while (sent < image.length) {
                byte[] chunk = Arrays.copyOfRange(image, sent, Math.min(image.length, sent + UPGRADE_CHUNK));
                request(upgradeFrame(baseband, chunk));
                sent += chunk.length;
                filter.onProgress(sent, image.length);
            }
            request(upgradeFrame(baseband, null));
            request(ReaderProtocol.buildRebootReader());
            filter.onSuccess();
            return true;
        } catch (IOException | ReaderException e) {
            Log2.logException(e);
            filter.onFailure(e.getMessage());
            return false;
        }
    }
}
