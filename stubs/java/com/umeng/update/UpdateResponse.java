package com.umeng.update;

import java.io.Serializable;

/**
 * Stand-in for the Umeng update SDK, which can't be had here: the description of a newer version,
 * which AboutAct only hands back to UmengUpdateAgent.showUpdateDialog. The stand-in never knows one.
 */
public class UpdateResponse implements Serializable {

	private static final long serialVersionUID = 1L;
}
