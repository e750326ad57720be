/* Stand-in for the App42 SDK's Storage: JSON documents answered by the stand-in storage service. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.storage;

import java.util.ArrayList;

/**
 * The documents a storage call answers, from one collection of one database.
 */
public class Storage {
    private final String dbName;
    private final String collectionName;
    private final ArrayList<JSONDocument> jsonDocList = new ArrayList<>();

    Storage(String dbName, String collectionName) {
        this.dbName = dbName;
        this.collectionName = collectionName;
    }

    public String getDbName() {
        return dbName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public ArrayList<JSONDocument> getJsonDocList() {
        return jsonDocList;
    }

    /**
     * One stored JSON document and its id.
     */
    public static class JSONDocument {
        private final String docId;
        private final String jsonDoc;

        JSONDocument(String docId, String jsonDoc) {
            this.docId = docId;
            this.jsonDoc = jsonDoc;
        }

        public String getDocId() {
            return docId;
        }

        public String getJsonDoc() {
            return jsonDoc;
        }
    }
}
