/*
 * Describes one playlist track and carries it between components as a Parcelable. Whether a track
 * is local, downloadable or shareable follows only from the URL's scheme. matches compares URL,
 * title and stream type and ignores the descriptive tags.
 */
package com.dralerio.marshmellosong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
	/**
	 * The track type of the resource arrays: "file" or "live".
	 */
	public enum StreamType {
		FILE,
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		static StreamType of(String trackType) {
			// Any value other than "live", null included, gives FILE.
			return "live".equals(trackType) ? LIVE : FILE;
		}
	}

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String genre;
	public String year;
	public StreamType stream;

	public AudioItem(String url, String title, String description, StreamType stream) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.stream = stream;
	}

	/**
	 * An item that matches no track.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", StreamType.FILE);
	}

	static boolean isRemoteUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * True for an asset, false for anything fetched over http(s).
	 */
	public boolean isLocal() {
		// A null URL or any other scheme counts as local, and AudioService then opens the track as
		// an asset.
		return !isRemoteUrl(url);
	}

	public boolean isDownloadable() {
		return !isLocal();
	}

	public boolean isShareable() {
		return !isLocal();
	}

	/**
	 * Same URL, title and type.
	 */
	public boolean matches(AudioItem other) {
		return other != null && equal(url, other.url) && equal(title, other.title) && stream == other.stream;
	}

	public static boolean sameItem(AudioItem a, AudioItem b) {
		// Two nulls are the same item. A null and a non-null never are, since matches returns
		// false for a null argument.
		return a == b || (a != null && a.matches(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in a fixed order that createFromParcel reads back in the same order,
		// so adding a field means changing both. The stream goes by its constant name, e.g.
		// "LIVE", which valueOf turns back into the enum.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(genre);
		out.writeString(year);
		out.writeString(stream.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The stream is passed as null here and set after the tags, because its string comes
			// last in the parcel.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.genre = in.readString();
			item.year = in.readString();
			item.stream = StreamType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
