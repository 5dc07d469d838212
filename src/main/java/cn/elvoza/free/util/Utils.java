package cn.elvoza.free.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class Utils {
	
	/**
	 * Falls back to the data directory when external storage is not mounted.
	 */
	public static String getStoragePath () {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		return sdCardExist ? Environment.getExternalStorageDirectory()
				.getPath() : Environment.getDataDirectory().getPath();
	}

	/**
	 * space is in megabytes, and free space is truncated. For example, 1000 blocks of 4096 bytes
	 * give 3, not 3.9.
	 */
	public static boolean hasAvaiableSpace (String path, int space) {
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long blockCount = stat.getAvailableBlocks();
		long availableMegs = (blockCount * blockSize) / (1024 * 1024);
		return space <= availableMegs;
	}

	/**
	 * The app's own folder under getStoragePath(), made when missing; its files are the items'
	 * images, recordings and read-aloud audio.
	 */
	public static File getAppFolder () {
		File folder = new File(getStoragePath(), "elvoza");
		folder.mkdirs();
		return folder;
	}
	
}
