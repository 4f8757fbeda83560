/*
 * Zips and unzips files with java.util.zip. unZip streams each entry into a target directory and
 * checks every path through resolveEntry. The zip overloads open one ZipOutputStream and feed each
 * input to zipFiles. zipFiles recurses into folders through the path-based overload, so entry
 * names stay relative to the parent of the top item. getZipInputStream and getFileList read an
 * archive without extracting it.
 */
package com.draronex.common;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * 解压缩
	 * 
	 * @param strZipFile
	 *            待解压缩的文件路径
	 * @param strSaveDir
	 *            解压缩后存放路径
	 */
	public static void unZip(String strZipFile, String strSaveDir)
			throws Exception {
		byte[] buffer = new byte[4096000];
		// read a zip file
		try (ZipInputStream zipFile = new ZipInputStream(new FileInputStream(
				strZipFile))) {
			ZipEntry zipEntry = null;

			// read returns -1 at the end of the current entry, so each inner copy loop writes
			// exactly one entry.
			while ((zipEntry = zipFile.getNextEntry()) != null) {
				String strEntryName = zipEntry.getName();

				// Directory names end with '/', which is cut before resolving; for example,
				// "logs/" becomes "logs".
				if (zipEntry.isDirectory()) {
					// directory
					strEntryName = strEntryName.substring(0,
							strEntryName.length() - 1);
					File directory = resolveEntry(strSaveDir, strEntryName);
					directory.mkdirs();
				} else {
					// file
					File file = resolveEntry(strSaveDir, strEntryName);
					// file not exist ,than create
					if (!file.exists()) {
						file.getParentFile().mkdirs();
						file.createNewFile();
					}

					try (FileOutputStream fileOut = new FileOutputStream(file)) {
						int numRead;
						while ((numRead = zipFile.read(buffer)) != -1) {
							fileOut.write(buffer, 0, numRead);
							fileOut.flush();
						}
					}
				}
			}
		}
	}

	private static File resolveEntry(String strSaveDir, String strEntryName)
			throws IOException {
		// Both paths are made canonical, so ".." and symbolic links are resolved. The target must
		// equal the base or start with the base plus a separator. With base /data/out, "a/b.txt"
		// passes and "../x" (/data/x) throws. "../outside/x" also throws, because the added
		// separator stops /data/outside from matching /data/out. The non-canonical File is
		// returned.
		File base = new File(strSaveDir + File.separator).getCanonicalFile();
		File target = new File(strSaveDir + File.separator + strEntryName);
		File canonicalTarget = target.getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!canonicalTarget.equals(base)
				&& !canonicalTarget.getPath().startsWith(basePath)) {
			throw new IOException("Zip entry outside target directory: "
					+ strEntryName);
		}
		return target;
	}

	/**
	 * 对文件或文件目录进行压缩
	 * 
	 * @param strPathDirOrFiles
	 *            要压缩的文件路径或文件夹
	 * @param strZipSaveFile
	 *            保存压缩包名升
	 */
	public static void zip(String strPathDirOrFiles, String strZipSaveFile)
			throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
				strZipSaveFile))) {
			// compress
			zipFiles(new File(strPathDirOrFiles), out);
			out.finish();
		}
	}

	/**
	 * 对多个文件进行压缩
	 * 
	 * @param files
	 *            文件组
	 * @param strZipSaveFile
	 *            保存压缩包名升
	 */
	public static void zip(File[] files, String strZipSaveFile)
			throws Exception {
		// A null array or an empty target path returns without creating a file. Each element lands
		// at the archive root, so two inputs with the same name make putNextEntry throw a
		// ZipException for the duplicate entry.
		if (files == null || TextUtils.isEmpty(strZipSaveFile))
			return;
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
				strZipSaveFile))) {
			// compress
			for (File file : files) {
				zipFiles(file, out);
			}
			out.finish();
		}
	}
	
	/**
	 * 对多个文件进行压缩
	 * 
	 * @param files
	 *            文件组
	 * @param strZipSaveFile
	 *            保存压缩包名升
	 */
	public static void zipFile(ArrayList<File> files, String strZipSaveFile)
			throws Exception {
		// Same behaviour as zip(File[], String), for a list.
		if (files == null || TextUtils.isEmpty(strZipSaveFile))
			return;
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
				strZipSaveFile))) {
			// compress
			for (File file : files) {
				zipFiles(file, out);
			}
			out.finish();
		}
	}

	/**
	 * 对文件或文件目录进行压缩
	 * 
	 * @param file
	 *            要压缩的文件或目录
	 * @param zipOutputStream
	 *            压缩文件输出流
	 */
	private static void zipFiles(File file, ZipOutputStream zipOutputStream)
			throws Exception {
		if (zipOutputStream == null)
			return;

		// A file becomes one entry named by its bare name. An empty folder gets an explicit
		// "name/" entry so it survives extraction. Children are passed on with the folder's parent
		// as base; for example, /sd/logs holding a.txt gives "logs/a.txt".
		String strFileName = file.getName();

		if (file.isFile()) {
			// is file
			ZipEntry zipEntry = new ZipEntry(strFileName);
			try (FileInputStream inputStream = new FileInputStream(file)) {
				zipOutputStream.putNextEntry(zipEntry);

				int len;
				byte[] buffer = new byte[4096];

				while ((len = inputStream.read(buffer)) != -1) {
					zipOutputStream.write(buffer, 0, len);
				}

				zipOutputStream.closeEntry();
			}

		} else {
			// is folder
			File fileList[] = file.listFiles();
			// if folder is null
			if (fileList.length <= 0) {
				ZipEntry zipEntry = new ZipEntry(strFileName + File.separator);
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.closeEntry();
			}

			// if folder is not null ,than deal with sub files
			for (int i = 0; i < fileList.length; i++) {
				zipFiles(file.getAbsoluteFile().getParent() + File.separator,
						strFileName + File.separator + fileList[i].getName(), zipOutputStream);
			}// end for
		}// end if
	}

	/**
	 * 对文件或文件目录进行压缩
	 * 
	 * @param strZipDir
	 *            所在目录
	 * @param strFileName
	 *            要压缩的文件或目录名
	 * @param zipOutputStream
	 *            压缩文件输出流
	 */
	private static void zipFiles(String strZipDir, String strFileName,
			ZipOutputStream zipOutputStream) throws Exception {
		if (zipOutputStream == null)
			return;

		// is file
		File file = new File(strZipDir + strFileName);
		if (file.isFile()) {

			ZipEntry zipEntry = new ZipEntry(strFileName);
			try (FileInputStream inputStream = new FileInputStream(file)) {
				zipOutputStream.putNextEntry(zipEntry);

				int len;
				byte[] buffer = new byte[4096];

				while ((len = inputStream.read(buffer)) != -1) {
					zipOutputStream.write(buffer, 0, len);
				}

				zipOutputStream.closeEntry();
			}

		} else {
			// is folder
			String fileList[] = file.list();
			// if folder is null
			if (fileList.length <= 0) {
				ZipEntry zipEntry = new ZipEntry(strFileName + File.separator);
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.closeEntry();
			}

			// if folder is not null ,than deal with sub files
			for (int i = 0; i < fileList.length; i++) {
				zipFiles(strZipDir, strFileName + File.separator + fileList[i],
						zipOutputStream);
			}// end for
		}// end if
	}

	/**
	 * 返回zip文件中的指定文件输入流
	 * 
	 * @param strZipFile
	 *            zip文件
	 * @param strFileName
	 *            目标文件名
	 * @return
	 */
	public static InputStream getZipInputStream(String strZipFile,
			String strFileName) throws Exception {
		// The ZipFile stays open, because the entry stream reads from it. The wrapper's close()
		// shuts both, so the caller must close the returned stream. strFileName must match an
		// entry name exactly, such as "logs/a.txt".
		ZipFile zipFile = new ZipFile(strZipFile);
		ZipEntry zipEntry = zipFile.getEntry(strFileName);
		return new FilterInputStream(zipFile.getInputStream(zipEntry)) {
			@Override
			public void close() throws IOException {
				super.close();
				zipFile.close();
			}
		};
	}

	/**
	 * 返回zip文件中的文件列表(存放的都是文件名)
	 * 
	 * @param strZipFile
	 *            zip文件
	 * @param bContainFolder
	 *            是否包含文件夹
	 * @param bContainFile
	 *            是否包含文件
	 * @return
	 */
	public static List<String> getFileList(String strZipFile,
			boolean bContainFolder, boolean bContainFile) throws Exception {
		// Names come back in archive order with the trailing '/' removed from folders. The flags
		// filter folders and files separately, so passing both as false yields an empty list.
		List<String> fileList = new ArrayList<String>();
		try (ZipInputStream inZip = new ZipInputStream(new FileInputStream(
				strZipFile))) {
			ZipEntry zipEntry;
			String strFileName;

			while ((zipEntry = inZip.getNextEntry()) != null) {
				strFileName = zipEntry.getName();

				if (zipEntry.isDirectory()) {
					// get the folder name
					strFileName = strFileName.substring(0, strFileName.length() - 1);
					if (bContainFolder) {
						fileList.add(strFileName);
					}
				} else {
					if (bContainFile) {
						fileList.add(strFileName);
					}
				}
			}
		}
		return fileList;
	}

}
