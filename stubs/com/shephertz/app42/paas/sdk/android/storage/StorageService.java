/* Stand-in for the App42 SDK's StorageService: keeps JSON documents in this process. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.storage;

import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * JSON documents by database and collection, each under an id given on insert. Lists come in
 * insertion order. Starts with the documents of the seed file's "storage" part.
 */
public class StorageService {
    private static final int ERROR_BAD_JSON = 2600;
    private static final int ERROR_NOT_FOUND = 2601;

    /** Collections by "dbName/collectionName": document JSON by id. */
    private static final Map<String, Map<String, String>> COLLECTIONS = new HashMap<>();

    static {
        reset();
    }

    /**
     * Drops all documents and inserts the seed documents again.
     */
    public static synchronized void reset() {
        COLLECTIONS.clear();
        try {
            JSONObject dbs = App42API.readSeed().getJSONObject("storage");
            for (Iterator<String> db = dbs.keys(); db.hasNext(); ) {
                String dbName = db.next();
                JSONObject collections = dbs.getJSONObject(dbName);
                for (Iterator<String> coll = collections.keys(); coll.hasNext(); ) {
                    String collectionName = coll.next();
                    JSONArray docs = collections.getJSONArray(collectionName);
                    for (int i = 0; i < docs.length(); i++) {
                        collection(dbName, collectionName).put(UUID.randomUUID().toString(), docs.getJSONObject(i).toString());
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad storage seed", e);
        }
    }

    private static Map<String, String> collection(String dbName, String collectionName) {
        String key = dbName + "/" + collectionName;
        Map<String, String> docs = COLLECTIONS.get(key);
        if (docs == null) {
            docs = new LinkedHashMap<>();
            COLLECTIONS.put(key, docs);
        }
        return docs;
    }

    /**
     * Answers a Storage holding the new document with its new id.
     */
    public void insertJSONDocument(String dbName, String collectionName, String json, App42CallBack callBack) {
        if (!isJson(json, callBack)) return;
        String docId = UUID.randomUUID().toString();
        synchronized (StorageService.class) {
            collection(dbName, collectionName).put(docId, json);
        }
        answer(dbName, collectionName, docId, json, callBack);
    }

    public void findDocumentById(String dbName, String collectionName, String docId, App42CallBack callBack) {
        String json;
        synchronized (StorageService.class) {
            json = collection(dbName, collectionName).get(docId);
        }
        answer(dbName, collectionName, docId, json, callBack);
    }

    /**
     * Replaces the document with that id; an unknown id fails.
     */
    public void updateDocumentByDocId(String dbName, String collectionName, String docId, String json, App42CallBack callBack) {
        if (!isJson(json, callBack)) return;
        String old;
        synchronized (StorageService.class) {
            Map<String, String> docs = collection(dbName, collectionName);
            old = docs.get(docId);
            if (old != null) docs.put(docId, json);
        }
        answer(dbName, collectionName, docId, old == null ? null : json, callBack);
    }

    public void findAllDocuments(String dbName, String collectionName, App42CallBack callBack) {
        findDocumentByKeyValue(dbName, collectionName, null, null, callBack);
    }

    /**
     * The documents whose top-level key has that value (compared as text); all of them when key is
     * null. No match answers an empty list.
     */
    public void findDocumentByKeyValue(String dbName, String collectionName, String key, String value, App42CallBack callBack) {
        Storage storage = new Storage(dbName, collectionName);
        try {
            synchronized (StorageService.class) {
                for (Map.Entry<String, String> doc : collection(dbName, collectionName).entrySet()) {
                    if (key == null || value.equals(new JSONObject(doc.getValue()).optString(key, null))) {
                        storage.getJsonDocList().add(new Storage.JSONDocument(doc.getKey(), doc.getValue()));
                    }
                }
            }
        } catch (JSONException e) {
            // every stored document was checked on the way in
            throw new IllegalStateException(e);
        }
        callBack.onSuccess(storage);
    }

    private static boolean isJson(String json, App42CallBack callBack) {
        if (json != null) {
            try {
                new JSONObject(json);
                return true;
            } catch (JSONException e) {
                // answered below
            }
        }
        callBack.onException(new App42Exception("not a JSON document: " + json, ERROR_BAD_JSON));
        return false;
    }

    private static void answer(String dbName, String collectionName, String docId, String json, App42CallBack callBack) {
        if (json == null) {
            callBack.onException(new App42Exception("no document " + docId + " in " + collectionName, ERROR_NOT_FOUND));
            return;
        }
        Storage storage = new Storage(dbName, collectionName);
        storage.getJsonDocList().add(new Storage.JSONDocument(docId, json));
        callBack.onSuccess(storage);
    }
}
