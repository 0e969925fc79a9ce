package fema.musicannouncer.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	/*
	 * Returns a List<File> containing every file in the given directory and all of its subdirectories; the directories are included too unless fileOnly is true. The given file must be a directory.
	 */
	public static List<File> listFiles(File dir, boolean fileOnly){
		List<File> files = new ArrayList<File>();
		for(File file : dir.listFiles()){
			if(file.isFile()){
				files.add(file);
			}else if(file.isDirectory()){
				if(!fileOnly){
					files.add(file);
				}
				files.addAll(listFiles(file, fileOnly));
			}
		}
		return files;
	}
	
	/**
	 * Deletes a file or directory. If it's a directory, the directory and all of its contents will be deleted.
	 */
	public static void deleteRecursively(File file){
		if(file.isFile()){
			// The result of delete() is ignored, so a file that cannot be deleted stays silently.
			file.delete();
		}else if (file.isDirectory()){
			for(File f : file.listFiles()){
				deleteRecursively(f);
			}
			// The directory is deleted only after its children, because a non-empty directory
			// cannot be deleted.
			file.delete();
		}
	}
	
	/**
	 * Deletes all the files and directories in a directory without deleting the directory itself.
	 */
	public static void clearDirectory(File dir){
		if(dir.isDirectory()){
			for(File file : dir.listFiles()){
				deleteRecursively(file);
			}
		}
	}

	/**
	 * @return the size of the given file or directory in Bytes.
	 */
	public static long getSize(File file){
		if(file.isFile()){
			return file.length();
		}else if (file.isDirectory()){
			long size = 0;
			for(File f : file.listFiles()){
				size += getSize(f);
			}
			return size;
		}
		// Returns -1 for a path that is neither a file nor a directory, such as one that does not
		// exist.
		return -1;
	}
}
