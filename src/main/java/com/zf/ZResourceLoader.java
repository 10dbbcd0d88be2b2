package com.zf;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import com.zf.util.AppLogger;
import com.zf3.core.GameContext;

public class ZResourceLoader {

	public static final String TAG="ZResourceLoader";
	private Activity          m_activity;
    private AssetManager      m_assetManager;
    /**
     * Prefixes are tested in the order internal, external, absolute; a path matching none of them
     * is treated as an asset.
     */
    static final String assets = "assets://";
    static final String internal = "internal://";
    static final String external = "external://";
    static final String absolute = "/";
    
    public ZResourceLoader() {
    	m_activity = GameContext.getInstance().getActivity();
    	m_assetManager = m_activity.getAssets();
    }

    /**
     * @param ctx
     *            The activity whose storage directories are used.
     * @param assetManager
     *            The AssetManager to use to load assets.
     * @param path
     *            The path to get. [internal://, external://, assets://, /]
     */
    private static InputStream getInputStream(Activity ctx, AssetManager assetManager, String path) throws IOException {
            // The prefix is removed with replace and the rest is resolved against getFilesDir or
            // getExternalFilesDir(null). An unreadable file here returns null rather than
            // throwing, and loadData turns that into a null result through its catch block.
            if (path.startsWith(internal) || path.startsWith(external)) {
                    File file;
                    boolean isInternal = path.startsWith(internal);
                    String stripped_path = ( isInternal ? path.replace(internal, "") : path.replace(external, "") );
                    File storage = isInternal ? ctx.getFilesDir() : ctx.getExternalFilesDir(null);
                    file = new File(storage, stripped_path);
                    try {
                            return new FileInputStream(file);
                    } catch (Exception e) {
                            AppLogger.debug(TAG, e.getMessage());
                            return null;
                    }
            } else if(path.startsWith(absolute)) {
                    // Absolute paths are opened directly, so a missing file throws
                    // FileNotFoundException to the caller.
                    File file = new File(path);
                    return new FileInputStream(file);
            } else {
                    if(path.startsWith(assets)) {
                        path = path.replace(assets, "");
                    }
                    return assetManager.open(path);
            }
    }
	 /**
	   * Closes the stream ignoring possible checked exception.
	   * @param stream
	   *            the stream to close.
	   */
	  private static void quietlyClose(Closeable stream) {
	    // Null streams are skipped, which lets finally blocks call this even when opening failed;
	    // close errors are only printed.
	    if (stream != null) {
	      try {
	        stream.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	  }
	  
	  /**
	   * Asset paths report true without any lookup; an exception while resolving external storage
	   * falls through to the final false.
	   */
	  public boolean isFileExists(String path2Check) {
		  if(path2Check.startsWith(internal)) {
			  File file;
	    	  String stripped_path = path2Check.replace(internal, "");
	    	  file = new File(m_activity.getFilesDir(), stripped_path);
              return file.exists();	    	  
		  } else if(path2Check.startsWith(external)) {
			  File file;
	    	  String stripped_path = path2Check.replace(external, "");
	    	  
	          try {
		          file = new File(m_activity.getExternalFilesDir(null), stripped_path);
		          return file.exists();
	          } catch (Exception e) {
	        	  AppLogger.debug(TAG, e.getMessage());
	          }
		  } else if(path2Check.startsWith(absolute)) {
			  File f;
			  f = new File(path2Check);
			  return f.exists();
		  } else { // assets
			  return true;
		  }
		  return false;
	  }
	  
	  public void saveData(byte[] data, String path) 
	  {
		  OutputStream os = null;
		  try 
		  {
	          if (path.startsWith(internal) || path.startsWith(external)) 
	          {
	                  boolean isInternal = path.startsWith(internal);
	                  path = ( isInternal ? path.replace(internal, "") : path.replace(external, "") );
	                  // Splits at the last slash so parent folders can be created first:
	                  // saves/slot1.dat gives folder saves and file slot1.dat. slot1.dat alone
	                  // gives an empty folder, because lastIndexOf is -1 and is clamped to 0, and
	                  // the whole name becomes the file.
	                  String folder = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
	                  String file = path.substring(path.lastIndexOf('/')+1, path.length());
	                  File storage = isInternal ? m_activity.getFilesDir() : m_activity.getExternalFilesDir(null);
	                  File f = new File(storage,folder);
	                  // The mkdirs result is not checked; if the folder still does not exist,
	                  // opening the FileOutputStream throws and the catch logs the failure.
	                  f.mkdirs();
	                  f = new File(f,file);
	                  // FileOutputStream truncates an existing file, so each save replaces the
	                  // whole content.
	                  os = new BufferedOutputStream(new FileOutputStream(f));
	          } 
	          else if(path.startsWith(absolute)) 
	          {
	                  File f = new File(path);
	                  os = new BufferedOutputStream(new FileOutputStream(f));
	          } 
	          else // assets
	          {
	        	  AppLogger.error(TAG,"No rule for writing");
	          }
	          // For an asset path os is still null here, so this line throws and the catch logs
	          // the save error as well.
	          os.write(data);
	          os.close();
      } 
      catch (Exception e) 
      {
    	  AppLogger.error(TAG,"Can't save data: "+path);
    	  e.printStackTrace();
      }
      finally
      {
    	  // A failed write leaves the file open otherwise.
    	  quietlyClose(os);
      }
	  }
	  /**
	   * The result of File.delete is ignored, so a missing file or a failed delete passes
	   * silently.
	   */
	  public void remove(String path) 
	  {
		 File file;
		  if(path.startsWith(internal)) {
	    	  String stripped_path = path.replace(internal, "");
	    	  file = new File(m_activity.getFilesDir(), stripped_path);
			  
		  } else if(path.startsWith(external)) {
	    	  file = new File(m_activity.getExternalFilesDir(null), path.replace(external, ""));
		  } else if(path.startsWith(absolute)) {
			  file = new File(path);
		  } else { 
			  // assets
			  AppLogger.error(TAG,"Can't remove anything from assets");
			  return;
		  }
		  file.delete();
	  }
	  
	  public void removeFolder(String path) 
	  {
		 File f;
		 if(path.startsWith(internal)) 
		 {
	    	  String stripped_path = path.replace(internal, "");
	    	  f = new File(m_activity.getFilesDir(), stripped_path);
	    	  
	     } 
		 else if(path.startsWith(external)) 
		 {
	    	  f = new File(m_activity.getExternalFilesDir(null), path.replace(external, ""));
		 } 
		 else if(path.startsWith(absolute)) 
		 {
			  f = new File(path);
		 } 
		 else 
		 { 
			 // assets
			 AppLogger.error(TAG,"Can't remove anything from assets");
			 return;
		 }
		 // remove all the files in that folder
		 if(f.exists())
		 {
			 // Only direct children are deleted; File.delete fails on a non-empty directory, so a
			 // subfolder with content stays, and with it the folder itself.
			 File[] files = f.listFiles();
			 for(File file : files)
			 {
				 file.delete();
			 }
			 // remove the folder itself
			 f.delete();
		 }
		  
	  }
	  
	  /**
	   * @param path
	   *            the path to load
	   * @return byte[] The data gotten or null if any errors.
	   */
	  public byte[] loadData(String path) {
	    InputStream is = null;
	    byte[] buffer = null;
	    try {
	      is = getInputStream( m_activity, m_assetManager, path);
	      // Buffer length comes from available() and is filled by a single read call.
	      buffer = new byte[is.available()];
	      is.read(buffer);
	    } catch (Exception e) {
	        AppLogger.error(TAG,"Can't load data: "+path);
	        e.printStackTrace();
	        // Any failure, including a null stream from getInputStream, leaves the result null.
	        buffer = null;
	    } finally {
	    	quietlyClose(is);
	    }
	    return buffer;
	  }
	  
	  /**
	   * Returns null only if resolving the files directory throws.
	   */
	  public String getInternalStoragePath() {
		  try {
	    	  File storage = m_activity.getFilesDir();
	    	  return storage.getAbsolutePath();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  return null;
	  }
	  
	  public String getCachePath() {
		  try {
			  File storage = m_activity.getCacheDir();
			  return storage.getAbsolutePath();  
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  return null;
	  }
	  
	  /**
	   * Reports free bytes on the partition holding the cache directory, or 0 if that lookup
	   * throws.
	   */
	  public long getFreeSpace() {
		  try {
			  File storage = m_activity.getCacheDir();
			  return storage.getFreeSpace();  
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  return 0 ;
	  }
	  
	  public void createFolder(String path) {
		  if(path.startsWith(internal)) {
	    	  String stripped_path = path.replace(internal, "");
	    	  new File(m_activity.getFilesDir(), stripped_path).mkdirs();
		  } else if(path.startsWith(external)) {
	    	  new File(m_activity.getExternalFilesDir(null), path.replace(external, "")).mkdirs();
		  } else if(path.startsWith(absolute)) {
			  new File(path).mkdirs();
		  } else {
			  AppLogger.error(TAG,"Can't create anything in assets");
		  }
	  }
	  
	  /**
	   * @param pathname
	   *            internal folder to list
	   * @return String[] Names of the files starting with pattern and ending with ext, or null if none.
	   */
	  public String[] getFiles(String pathname, String pattern, String ext)
	  {
		  File []list;
		  ArrayList<String> matchedTileNames = new ArrayList<String>();
		  String rootDir = "";
		  if(pathname.startsWith(internal)) 
		  {
			  rootDir = pathname.replace(internal, "");
		      File f = new File(m_activity.getFilesDir(), rootDir);
		      list = f.listFiles();
			  if (list != null)
			  {   
				for (File file : list)
				{
					String name = file.getName();
					// Matches by name prefix and suffix, so pattern tile_ with ext .png accepts
					// tile_3.png but not a_tile_3.png.
					if (name.startsWith(pattern) && name.endsWith(ext))
					{
						matchedTileNames.add(name);
					}
				}
			  }
		  } 
		  else 
		  { 
			  AppLogger.error(TAG,"Folder not exists");
		  }
		  
		  int len = matchedTileNames.size();
		  
		  // No match returns null rather than an empty array, so callers must check for null.
		  if (len == 0)
			  return null;
		  
		  String[] tileNames = new String[len];
		  matchedTileNames.toArray(tileNames);

		  return tileNames;
	  }
}
