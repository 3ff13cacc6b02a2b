/*
 * Holds a download spec as an ordered list of string key/value pairs. It is built either by
 * Builder, from eight named values plus numbered poster locations, or by fromJson, from a JSON
 * object with the same dss.* keys. Entries travel through a Parcel as a count followed by key and
 * value strings, and the Parcel constructor reads them back in that order. Poster locations are
 * stored together as one JSON string under dss.pos, keyed like h_2.
 */
package com.ralronia.aegis.offline.download;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.VdoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// read / write model/spec of a downloadable entity
public final class DownloadSpec implements Parcelable {

	public final List<Entry> entries;

	private DownloadSpec(List<Entry> entries) {
		this.entries = entries;
	}

	/**
	 * Scans the list in order; the first entry with this key wins, and null means no entry has it.
	 */
	public String getValue(String key) {
		for (Entry entry : entries) {
			if (entry.key.equals(key)) {
				return entry.value;
			}
		}
		return null;
	}

	public static final class Entry {
		public final String key;
		public final String value;

		Entry(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public static final Creator<DownloadSpec> CREATOR = new Creator<DownloadSpec>() {

		@Override
		public DownloadSpec createFromParcel(Parcel source) {
			return new DownloadSpec(source);
		}

		@Override
		public DownloadSpec[] newArray(int size) {
			return new DownloadSpec[size];
		}
	};

	private DownloadSpec(Parcel src) {
		// Must mirror writeToParcel exactly: the count first, then the key before the value for
		// each entry.
		int size = src.readInt();
		entries = new ArrayList<>();

		for (int i = 0; i < size; i++) {
			String k = src.readString();
			String v = src.readString();
			entries.add(new Entry(k, v));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeInt(entries.size());
		for (Entry e : entries) {
			dst.writeString(e.key);
			dst.writeString(e.value);
		}
	}

	public static DownloadSpec fromJson(String json) throws JSONException {
		JSONObject specObject = new JSONObject(json);
		// getString throws JSONException when any of these eight keys, or dss.pos below, is
		// missing.
		Builder builder = new Builder(
				specObject.getString("dss.mid"),
				specObject.getString("dss.loc"),
				specObject.getString("dss.type"),
				specObject.getString("dss.meta"),
				specObject.getString("dss.manf"),
				specObject.getString("dss.lic"),
				specObject.getString("dss.lictokenparams"),
				specObject.getString("dss.dlopts")
		);
		JSONObject pos = new JSONObject(specObject.getString("dss.pos"));
		Iterator<String> iter = pos.keys();
		while (iter.hasNext()) {
			String k = iter.next();
			String[] keyParts = k.split("_");
			// A key like h_2 gives index 2. A key without an underscore throws
			// ArrayIndexOutOfBoundsException, and a non-numeric suffix throws
			// NumberFormatException.
			int index = Integer.parseInt(keyParts[1]);
			String loc = pos.getString(k);
			builder.putPosition(index, loc);
		}
		return builder.build();
	}

	public static class Builder {
		private final ArrayList<Entry> entries;
		private final JSONObject json;

		public Builder(String mid, String loc, String type, String meta, String manf,
								 String lic, String licTokenParams, String dlOpts) {
			entries = new ArrayList<>();
			entries.add(new Entry("dss.mid", mid));
			entries.add(new Entry("dss.loc", loc));
			entries.add(new Entry("dss.type", type));
			entries.add(new Entry("dss.meta", meta));
			entries.add(new Entry("dss.manf", manf));
			entries.add(new Entry("dss.lic", lic));
			entries.add(new Entry("dss.lictokenparams", licTokenParams));
			entries.add(new Entry("dss.dlopts", dlOpts));
			json = new JSONObject();
		}

		public Builder putPosition(int order, String loc) throws JSONException {
			// Negative orders and locations flagged by isEmptyString are dropped silently; putting
			// the same order twice keeps the later location.
			if (order >= 0 && !VdoUtils.isEmptyString(loc)) {
				String key = "h_" + String.valueOf(order);
				json.put(key, loc);
			}
			return this;
		}

		public DownloadSpec build() {
			// The poster map is added last, after the eight fixed entries. The builder's own list
			// is handed over without a copy, so each further build call appends another dss.pos
			// entry, which getValue never reaches.
			entries.add(new Entry("dss.pos", json.toString()));
			return new DownloadSpec(entries);
		}
	}
}
