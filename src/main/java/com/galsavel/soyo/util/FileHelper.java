/*
 * Defines the app's directory layout under external storage and gives helpers to check the storage
 * state and to create, test and delete paths. init creates any missing directory, and the other
 * classes build their file paths from these constants.
 */
package com.galsavel.soyo.util;

import android.os.Environment;

import java.io.File;

public class FileHelper {
	// 应用程序的路径
	public static final String APPLICATION_PATH = Environment.getExternalStorageDirectory() + "/soyo/";
	// 数据的路径
	public static final String DB_PATH = APPLICATION_PATH + "db/";
	// 图片的路径
	public static final String IMAGE_PATH = APPLICATION_PATH + "images/";
	//多媒体文件的路径
	public static final String MEDIA_PATH = APPLICATION_PATH + "media/";
	/**
	 * 初始化文件夹
	 */
	public static void init() {
		// Each directory is created only when missing; nothing is created when storage is
		// read-only.
		if (!isExistAtSDcard(APPLICATION_PATH)) {
			createFileAtSDcard(APPLICATION_PATH);
		}
		if (!isExistAtSDcard(DB_PATH)) {
			createFileAtSDcard(DB_PATH);
		}
		if (!isExistAtSDcard(IMAGE_PATH)) {
			createFileAtSDcard(IMAGE_PATH);
		}
		if (!isExistAtSDcard(MEDIA_PATH)) {
			createFileAtSDcard(MEDIA_PATH);
		}
	}
	/**
	 * 判断主存储器是否安装
	 * @return true：安装，false：未安装
	 */
	public static boolean isSDcardMounted(){
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
	/**
	 * 判断外部存储设备是否是只读的。如果是只读的，则不能往存储设备上写数据
	 * @return true：只读，false：可读写
	 */
	public static boolean isSDcardReadOnly(){
		return Environment.MEDIA_MOUNTED_READ_ONLY
				.equals(Environment.getExternalStorageState());
	}
	/**
	 * 判断文件是否存在
	 * @param fileName  文件名，包含路径
	 */
	public static boolean isExistAtSDcard(String fileName){
		return new File(fileName).exists();
	}
	/**
	 * 创建文件或者文件夹
	 * @param fileName 文件的路径
	 */
	public static void createFileAtSDcard(String fileName){
		// mkdirs also creates missing parents, and every path passed here becomes a directory.
		if(!isSDcardReadOnly()){
			File file = new File(fileName);
			if(!file.exists()){
				file.mkdirs();//创建文件
			}
		}
	}
	/**
	 * 删除文件或者文件夹下的所有文件
	 * @param fileName 路径名
	 */
	public static void deleteFile(String fileName){
		// Only files are deleted. A directory is walked recursively, and it and its subdirectories
		// remain as empty folders.
		if(isExistAtSDcard(fileName)){
			File file = new File(fileName);
			if(file.isFile()){
				file.delete();
			} else {
				File[] files = file.listFiles();
				for(File f : files){
					deleteFile(f.getAbsolutePath());
				}
			}
		}
	}
}
