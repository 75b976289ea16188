/*
 * Names the extra tag data a read can report and maps each choice to a memory bank id.
 */
package com.honeywell.rfidservice.rfid;

public enum TagAdditionData {

    NONE("None"),
    RESERVED_BANK("Reserved Bank"),
    EPC_BANK("Epc Bank"),
    TID_BANK("Tid Bank"),
    USER_BANK("User Bank"),
    CONFIG_WORD("Config Word");

    private String mName;

    TagAdditionData(String name){
        mName = name;
    }

    /**
     * Matches by case-insensitive substring, testing constants in declaration order and returning
     * the first hit. For example, "read tid bank" becomes "READ TID BANK", which contains "TID
     * BANK", so TID_BANK is returned. Unmatched names give NONE, and name must not be null.
     */
    public static TagAdditionData get(String name){
        TagAdditionData[] all = TagAdditionData.values();
        for (TagAdditionData l : all) {
            if (name.toUpperCase().contains(l.mName.toUpperCase())) {
                return l;
            }
        }
        return TagAdditionData.NONE;
    }

    /**
     * Bank ids follow Gen2 memory bank numbering (reserved 0, EPC 1, TID 2, user 3); NONE,
     * CONFIG_WORD and null give -1.
     */
    public static int getBankId(TagAdditionData card){
        if( card == null )
            return -1;

        switch (card){
            case CONFIG_WORD:
                return -1;
            case EPC_BANK:
                return 1;
            case NONE:
                return -1;
            case TID_BANK:
                return 2;
            case USER_BANK:
                return 3;
            case RESERVED_BANK:
                return 0;
            default:
                return -1;
        }
    }

    public String getName() {
        return mName;
    }
}
