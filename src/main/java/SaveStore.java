/*
 * Keeps game data in RMS record stores named breakout_ followed by a slot number, opening and
 * closing the store on every call so no handle stays open. Failures are swallowed and reported as
 * false, null or no records.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {

    /**
     * Ensures stores exist for slots count-1 down to 0, creating any that cannot be opened.
     */
    public static void openSlots(int count) {
        for (int i = count - 1; i >= 0; i--) {
            openStore(slotName(i), false);
        }
    }

    // Opens and closes the store; creates it if it cannot be opened.
    private static void openStore(String name, boolean create) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, create);
            closeStore(store);
        } catch (RecordStoreException re) {
            closeStore(store);
            // A failed create ends the recursion, so at most two opens are tried.
            if (create) return;
            openStore(name, true);
        }
    }

    private static String slotName(int i) {
        return new StringBuffer().append("breakout").append("_").append(String.valueOf(i)).toString();
    }

    public static void resetSlot(int slot) {
        String name = slotName(slot);
        try {
            // Deleting a missing store throws and is ignored; the store is then created empty.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException re) {
        }
        openStore(name, true);
    }

    public static boolean hasRecords(int slot) {
        RecordStore store = null;
        int count = 0;
        try {
            store = RecordStore.openRecordStore(slotName(slot), false);
            count = store.getNumRecords();
        } catch (RecordStoreException ignored) {
        }
        closeStore(store);
        // A missing store or any error counts as having no records.
        return count != 0;
    }

    public static byte[] readRecord(int slot, int id) {
        RecordStore store = null;
        byte[] record = null;
        try {
            store = RecordStore.openRecordStore(slotName(slot), false);
            record = store.getRecord(id);
        } catch (RecordStoreException ignored) {
        }
        closeStore(store);
        return record;
    }

    public static boolean writeRecord(int slot, int id, byte[] data) {
        boolean result = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(slotName(slot), false);
            // When no record has this id, InvalidRecordIDException is caught first and the data is
            // appended instead; RMS picks that record's id, which need not equal id. The store is
            // not created here, so a missing slot returns false.
            store.setRecord(id, data, 0, data.length);
            result = true;
        } catch (InvalidRecordIDException ignored) {
            try {
                store.addRecord(data, 0, data.length);
                result = true;
            } catch (RecordStoreException ignored1) {
            }
        } catch (RecordStoreException ignored) {
        }
        closeStore(store);
        return result;
    }

    /**
     * Accepts null, so callers can close after a failed open.
     */
    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
        }
    }
}
