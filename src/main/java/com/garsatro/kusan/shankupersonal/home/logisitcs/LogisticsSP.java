/*
 * Keeps the parcel-query history in one private SharedPreferences file. Each key is a waybill
 * number and each value is a JSON string. The public key constants name fields inside those JSON
 * values; they are not preference keys. A single shared instance holds the preferences and one
 * editor for every read and write.
 */
package com.garsatro.kusan.shankupersonal.home.logisitcs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class LogisticsSP {
    public final String SP_TIME = "time";
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private static final String SP_LOGISTICS_HISTORY = "logistics_history";
    public final String SP_NUM = "num";
    public final String SP_expCompany_shortName = "expCompany_shortName";
    public final String SP_expCompany_pinyin = "expCompany_pinyin";
    public final String SP_expCompany_logo = "expCompany_logo";

    private static LogisticsSP instance = null;

    private LogisticsSP() {
    }

    /**
     * The file is opened with the Context passed on the first getInstance call; later calls ignore
     * their argument.
     */
    private LogisticsSP(Context context) {
        sp = context.getSharedPreferences(SP_LOGISTICS_HISTORY,
                Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public static synchronized LogisticsSP getInstance(Context context) {
        if (instance == null) {
            instance = new LogisticsSP(context);
        }
        return instance;
    }

    /**
     * Because the key is the waybill number, inserting the same number again replaces the earlier
     * record instead of adding a second one; commit writes synchronously.
     */
    public void insert(String num, String obj) {
        editor.putString(num, obj);
        editor.commit();
    }

    public void delete(String num) {
        editor.remove(num);
        editor.commit();
    }

    public Map<String, String> getAll() {
        // The unchecked cast assumes every value was written as a String through insert.
        return (Map<String, String>) sp.getAll();
    }

    public void clear() {
        editor.clear();
        editor.commit();
    }


}
