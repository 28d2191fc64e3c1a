/*
 * Result of the update check: isUpdate 1 opens the dialog, and isForce "1" makes it
 * non-cancelable.
 */
package com.sydazo.broid.apkupdate;

import java.io.Serializable;

/**
 * 检测版本升级VO对象
 */
public class VersionVo implements Serializable {

    private static final long serialVersionUID = -4679894554569827345L;

    public String versionCode; 
    public int isUpdate; 
    public String isForce; 
    public String updateContent;	
    public String downloadUrl;
}
