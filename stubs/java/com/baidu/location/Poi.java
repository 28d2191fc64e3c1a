package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK, which can't be had here: a point of interest near a location.
 * The stand-in knows none (BDLocation.getPoiList() is null); LoginAct only reads these getters.
 */
public class Poi {

	private String mId;
	private String mName;
	private double mRank;

	public Poi(String id, String name, double rank) {
		mId = id;
		mName = name;
		mRank = rank;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public double getRank() {
		return mRank;
	}
}
