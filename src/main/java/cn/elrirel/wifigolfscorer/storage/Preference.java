/*
 * Stored preference fields for the device: server address, user, match, group, round and
 * start-hole settings. The PreferencesPair annotations attach values to ip, maxno, starthole and
 * matchCodeId; the other fields carry none.
 */
package cn.elrirel.wifigolfscorer.storage;

import com.sydazo.broid.annotation.Preferences;
import com.sydazo.broid.annotation.PreferencesPair;

@Preferences
public class Preference {
    
    @PreferencesPair("203.0.113.10")
    public String ip;
    public int pdaMode;
    public String userid;
    public String username;
    public String matchName;
    public String gpid;
    public String gpseq;
    public String roundId;
    public String matchEndDate;
    public String matchStartDate;
    @PreferencesPair("-1")
    public int maxno;
    public String matchType;
    public String matchScoreMode;
    @PreferencesPair("1")
    public String starthole;
    @PreferencesPair("-1")
    public int matchCodeId;
}
