package com.honeywell.rfidservice.rfid;

/**
 * Sets a work mode through a reader's own setters, reading the arguments as
 * AbstractRfidReader2.setWorkMode does: session, profile, target, Q.
 */
final class WorkModeHelper {
    private WorkModeHelper() {
    }

    static boolean applyWorkMode(AbstractRfidReader reader, Gen2.Session session, int profileId, int target, int q) {
        try {
            reader.setSession(session);
            reader.setProfile(profileId);
        } catch (RfidReaderException e) {
            return false;
        }
        return reader.setTarget(target) && reader.setQ(q);
    }
}
