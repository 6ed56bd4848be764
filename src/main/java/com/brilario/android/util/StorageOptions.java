package com.brilario.android.util;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.brilario.mt.MT;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The storages a database can be kept on: the phone's own memory, private to the app, and each
 * mounted shared storage. A shared storage that is not emulated in the phone's memory (a memory
 * card) counts as external.
 */
public class StorageOptions {

	public static class CardInfo {
		private final String path;
		private final String homeDir;
		private final String label;
		private final boolean external;

		CardInfo(File path, File homeDir, String label, boolean external) {
			this.path = canonical(path.getAbsolutePath());
			this.homeDir = homeDir.getAbsolutePath();
			this.label = label;
			this.external = external;
		}

		/**
		 * The root of the storage (its canonical path).
		 */
		public String getPath() {
			return path;
		}

		/**
		 * The name of the storage's root folder (for a memory card its volume name, for example
		 * "1234-5678").
		 */
		public String getLabel() {
			return label;
		}

		public boolean isExternal() {
			return external;
		}

		/**
		 * The folder in which the app creates its databases on this storage.
		 */
		public String homeDir() {
			return homeDir;
		}

		/**
		 * Whether a canonical path is this storage's root or lies under it.
		 */
		boolean contains(String canonicalPath) {
			return canonicalPath.equals(path) || canonicalPath.startsWith(path.endsWith("/") ? path : path + "/");
		}
	}

	private static StorageOptions inst;

	private final List<CardInfo> cards = new ArrayList<CardInfo>();

	public static synchronized StorageOptions getInst() {
		if (inst == null) {
			inst = new StorageOptions(MT.getContext());
		}
		return inst;
	}

	/**
	 * Forgets the storages found, so that the next getInst() looks again: a card may have been
	 * inserted or removed since.
	 */
	public static synchronized void reset() {
		inst = null;
	}

	StorageOptions(Context context) {
		File data = context.getFilesDir().getParentFile();
		cards.add(new CardInfo(data, new File(data, "databases"), data.getName(), false));
		// The app's folder on each shared storage, the primary one first; null for a storage that
		// is not mounted now. The storage's root is the part before "/Android/data/".
		File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i] != null) {
				String dir = dirs[i].getAbsolutePath();
				File root = dir.indexOf("/Android/data/") > 0 ? new File(dir.substring(0, dir.indexOf("/Android/data/"))) : dirs[i];
				cards.add(new CardInfo(root, dirs[i], root.getName(), i > 0 || !Environment.isExternalStorageEmulated()));
			}
		}
	}

	public CardInfo internalStorage() {
		return cards.get(0);
	}

	/**
	 * The first memory card, or null when none is mounted.
	 */
	public CardInfo externalStorage() {
		for (CardInfo card : cards) {
			if (card.isExternal()) {
				return card;
			}
		}
		return null;
	}

	/**
	 * The storage that holds the file at the path (the innermost one, when one storage is mounted
	 * inside another), or null when none does.
	 */
	public CardInfo forPath(String path) {
		if (path == null) {
			return null;
		}
		String canonicalPath = canonical(path);
		CardInfo result = null;
		for (CardInfo card : cards) {
			if (card.contains(canonicalPath) && (result == null || card.getPath().length() > result.getPath().length())) {
				result = card;
			}
		}
		return result;
	}

	/**
	 * The storages to search: one for each root, without those mounted inside another storage
	 * (searching the outer one finds their files already).
	 */
	public List<CardInfo> getUniquePaths() {
		List<CardInfo> result = new ArrayList<CardInfo>();
		for (CardInfo card : cards) {
			boolean inner = false;
			for (CardInfo other : cards) {
				inner |= other != card && other.contains(card.getPath())
						&& (!other.getPath().equals(card.getPath()) || cards.indexOf(other) < cards.indexOf(card));
			}
			if (!inner) {
				result.add(card);
			}
		}
		return result;
	}

	private static String canonical(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return new File(path).getAbsolutePath();
		}
	}
}
