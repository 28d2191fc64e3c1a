package cn.elrirel.wifigolfscorer.storage;

import com.sydazo.broid.annotation.Column;
import com.sydazo.broid.annotation.Table;

@Table
public class MatchCode {
    /**
     * The row id is generated by the table mapping.
     */
    @Column(isAutoKey = true)
    public int id;
    public String code;
    public String url;
}
