package com.honeywell.rfidservice.rfid;

/** A range of a tag memory bank: where it starts, how many words, and the data for it. */
public class BankInfo {
    private final int bankId;
    private String bankValue;
    private int startAddr;
    private int blockcnt;

    public BankInfo(int bankId) {
        this(null, bankId);
    }

    public BankInfo(String bankValue, int bankId) {
        this.bankValue = bankValue;
        this.bankId = bankId;
    }

    public int getBankID() {
        return bankId;
    }

    public String getBankValue() {
        return bankValue;
    }

    public void setBankValue(String bankValue) {
        this.bankValue = bankValue;
    }

    public int getStartAddr() {
        return startAddr;
    }

    public void setStartAddr(int startAddr) {
        this.startAddr = startAddr;
    }

    public int getBlockcnt() {
        return blockcnt;
    }

    public void setBlockcnt(int blockcnt) {
        this.blockcnt = blockcnt;
    }
}
