/*
 * Presents a record as a Map in which values edited in the validation context override the values
 * stored for the same primary key. The edited values come from the shared StoredRecordHandler's
 * validation context; the stored values come from the handler itself, which fetches them lazily. A
 * key that the edited record already holds is answered from the edited copy, so reading it never
 * forces a fetch. Any other access merges both sources once into combinedRecord, and later reads
 * and writes go there until reset() starts over.
 */
package com.belvenix.velocity;

import com.belvenix.log.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EditedRecordHandler implements Map {
    private final static String CLASS_NAME = EditedRecordHandler.class.getName();
    private final static Logger log = new Logger(CLASS_NAME);

    /**
     * Copy of the context's current record, held only until the merge; after that it is null and
     * combinedRecord holds its values.
     */
    private Map editedRecord;
    private Map combinedRecord;
    private StoredRecordHandler storedRecord;

    public EditedRecordHandler(StoredRecordHandler stored) {
        storedRecord = stored;

        editedRecord = null;
        combinedRecord = null;
    }

    /**
     * The next access reads the context's current record again, so edits made since then are
     * picked up.
     */
    public void reset() {
        editedRecord = null;
        combinedRecord = null;
    }

    /**
     * Copies the record so that writes through this map never reach the context's own record; a
     * missing context or record gives an empty map.
     */
    private void prepareEditedRecord() {
        Map edited = (storedRecord.validationContext == null)
                ? null : storedRecord.validationContext.getCurrentRecord();

        editedRecord = (edited == null)
                ? new HashMap() : new HashMap(edited);
    }

    private Map getCombinedRecord() {
        if (combinedRecord == null) {
            if (editedRecord == null) {
                prepareEditedRecord();
            }

            //At this point editedRecord surely exists, and we are done with
            //storedRecord - we do not warn the user if there is no record with
            //such PK because we've already could have.
            storedRecord.warnOnNoRecord = false;

            // Copying the stored handler reads all its entries, which makes it fetch. Edited
            // values are applied second so they win on shared keys, e.g. stored {a:1, b:2} and
            // edited {b:3} give {a:1, b:3}.
            combinedRecord = new HashMap(storedRecord);
            combinedRecord.putAll(editedRecord);

            editedRecord = null;
        }

        return combinedRecord;
    }

    /**
     * Chooses the backing map for one key. Once merged, everything goes to combinedRecord. Before
     * that, a key present in the edited copy uses that copy; any other key forces the merge.
     */
    private Map recordForKey(Object k) {
        if(combinedRecord != null) return combinedRecord;
        if (editedRecord == null) {
            prepareEditedRecord();
        }

        return (editedRecord.containsKey(k)) ? editedRecord : getCombinedRecord();
    }

    public int size() {
        return getCombinedRecord().size();
    }

    public boolean isEmpty() {
        return getCombinedRecord().isEmpty();
    }

    public boolean containsKey(Object k) {
        return recordForKey(k).containsKey(k);
    }

    public boolean containsValue(Object v) {
        return getCombinedRecord().containsValue(v);
    }

    public Object get(Object k) {
        return recordForKey(k).get(k);
    }

    public Object put(Object k, Object v) {
        return recordForKey(k).put(k, v);
    }

    public Object remove(Object key) {
        return getCombinedRecord().remove(key);
    }

    public void putAll(Map m) {
        getCombinedRecord().putAll(m);
    }

    /**
     * Leaves combinedRecord as an empty non-null map, so later calls never rebuild it from the
     * stored or edited records.
     */
    public void clear() {
        editedRecord = null;
        if (combinedRecord == null) {
            combinedRecord = new HashMap();
        } else {
            combinedRecord.clear();
        }
    }

    public Set keySet() {
        return getCombinedRecord().keySet();
    }

    public Collection values() {
        return getCombinedRecord().values();
    }

    public Set entrySet() {
        return getCombinedRecord().entrySet();
    }

}
