/*
 * Shows photos bundled as assets under "Gallery226897/gallery_9/" in a grid, or in a list when
 * layoutStyle is 0. PhotoIndexAdapter loads the thumbnails through ImageLoader. A tap opens a
 * content activity at the tapped position. A long press offers two actions: set as wallpaper and
 * share. Setting the wallpaper checks the write-storage permission first and, if needed, resumes
 * in onRequestPermissionsResult with request code 2. It then exports the asset to the public
 * Pictures folder, registers the file with MediaStore and offers an ATTACH_DATA chooser, falling
 * back to WallpaperManager. A receiver registered in onCreate and removed in onDestroy confirms a
 * wallpaper change that this activity started.
 */
package com.dorlazo.mkiapp.music;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery226897 extends AndromoActivity implements ItemClickListener {
    /**
     * Read once when the class loads. It is static so the static nested PhotoViewHolder can read
     * it when deciding which menu entries to add.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * The value -1 means the id has not been fetched yet; onCreate fills it in once.
     */
    int sourceId = -1;
	private int lastPosition = -1;
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared on failure or by the
     * receiver. Wallpaper changes made by anything else therefore show no toast.
     */
    private boolean wallpaperInProgress = false;
    /**
     * Request code handed to requestPermissions. The wallpaper path sets it to 2, which is the
     * case onRequestPermissionsResult handles.
     */
    int pendingRequestCode;
    /**
     * Adapter position saved before a permission request, so setWallpaper can use it after the
     * asynchronous result arrives.
     */
    private int selectedItemId;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    private int columnWidth = 0;
    private int columnCount = 0;
	/**
	 * 1 gives a grid and 0 gives a list; any other value also falls back to a list in onCreate.
	 */
	private int layoutStyle = 1 /* grid */;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoIndexAdapter adapter;
	protected RecyclerView recyclerView;
	
	final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Broadcasts received while no setStream call is pending are ignored, and the flag is
			// cleared so only one toast appears per set.
			if (!wallpaperInProgress) return;
			wallpaperInProgress = false;
			Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
		}
	}
	

	@Override
	public final void onItemClick(int clickedPosition) {
		// The content activity is resolved by name at run time; if the class cannot be found the
		// tap does nothing. CLEAR_TOP reuses an existing instance above this one, and the tapped
		// position travels as "index_position".
		try {
            Class<?> clazz = Class.forName("com.dorlazo.mkiapp.music.Gallery226897_Content");
	        Intent intent = new Intent(this, clazz);  
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtra("index_position", clickedPosition);
	        ActivityLauncher.start(this, intent);
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
  	@Override
	protected void setContentView() {
 		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
       	return getString(R.string.Gallery226897_activity_title);
    }
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}	

	/**
	 * Maps a position in the Gallery226897_photo_files array to an asset path, for example "a.jpg"
	 * to "Gallery226897/gallery_9/a.jpg". An empty entry yields "". Context-menu positions come
	 * from the adapter, which reads Gallery226897_photo_index_files, so both arrays must list the
	 * photos in the same order.
	 */
	private String getPhotoPath(int which) {
        final String[] photoFileNames = getResources().getStringArray(R.array.Gallery226897_photo_files);
		String photoPath = "";
		if (!"".equals(photoFileNames[which])) {
        	photoPath = "Gallery226897" + "/" + "gallery_9" + "/" + photoFileNames[which];
		}
		return photoPath;
	}
	
	private Uri exportImage(int which, boolean convertToStandardFormat) {
		String photoPath = getPhotoPath(which);
		if (photoPath == "") return null;
		Uri photoUri = Uri.parse(photoPath);
        if (photoUri != null) {
        } else return null;
        String scannerTitle = photoUri.getLastPathSegment();

        // The extension keeps its leading dot and starts at the last dot, so "x.tar.gz" gives
        // ".gz".
        String extension = scannerTitle.substring(scannerTitle.lastIndexOf("."));
        
        if (convertToStandardFormat){
        	if (scannerTitle != null && !"".equals(scannerTitle)) {
    	        extension = scannerTitle.substring(scannerTitle.lastIndexOf("."));
	        	scannerTitle = "wallpaper";
        	} else {
        		scannerTitle = "wallpaper";
        		extension = ".jpg";
        	}
        } else {
        	if (scannerTitle != null && !"".equals(scannerTitle)) {
 	       } else {
    	    	scannerTitle = "image";
    	    	extension = ".jpg";
        	}
        }
        
        File dir;
        
        // From API 8 the platform supplies the public Pictures folder; older levels build the same
        // path by hand from the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "أغاني الراي شابة نبيلة");
        } else {
        	String hackyDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "أغاني الراي شابة نبيلة";
        	dir = new File(hackyDir);
        }
       
		// Creates the folder and any missing parents before the free-name search runs inside it.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String exportPath = dir.getAbsolutePath();
		if (exportPath != null) {
			exportPath = uniqueFileUrl(exportPath, scannerTitle, extension);
		}
		File exportFile = null;
        Uri exportUri;
        if (exportPath != null) {
            exportUri = Uri.parse(exportPath);
        	if (exportUri != null) {
        		exportFile = new File(exportUri.getPath());
			} else {
				return null;
			}	
		} else return null;
		if (exportFile != null) {
			try {
			// openFd needs an asset it can map directly. Any IOException from opening or copying
			// ends the export with null.
			copyAsset(getResources().getAssets().openFd(photoPath), exportFile);
			// Asks the media scanner to index the new file so gallery apps and the MediaStore
			// lookup can see it.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportUri));
			} catch (IOException e) {
					e.printStackTrace();
					return null;
			}
		}
		return exportUri;
	}
	
	/**
	 * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
	 * returns its content URI built from _ID. If there is no row but the file exists, it inserts a
	 * row holding only DATA and returns the URI from the insert. Otherwise it returns null.
	 */
	private static Uri findMediaUri(Context context, File directory) {
    	 final String directoryPath = directory.getAbsolutePath();
    	 final String[] PROJECTION = { MediaStore.Images.Media._ID };
    	 final Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, MediaStore.Images.Media.DATA + "=? ", new String[] {directoryPath}, null);
    	 // The cursor is closed on both the found and the not-found path before anything else
    	 // runs.
    	 if (c != null && c.moveToFirst()) {
    		 int imageId = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
    		 Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
    		 c.close();
        	 return uri;
    	 }
    	 if (c != null) c.close();
    	 if (directory.exists()) {
           	 ContentValues values = new ContentValues();
             values.put(MediaStore.Images.Media.DATA, directoryPath);
             return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

    	 }
    	 return null;
     }


	private static String uniqueFileUrl(String dir, String name, String ext) {
		String scannerTitle = name + ext;
		File file = new File(dir, scannerTitle);
		int index = 0;
		while (file.exists()) {
		  index++;
		  scannerTitle = name + index + ext;
		  file = new File(dir, scannerTitle);
		}
		return "file://" + dir + File.separator + scannerTitle;
	}


	/**
	 * Streams the asset into the target file in 8 KB chunks, overwriting it. Errors are printed
	 * and rethrown, and both streams are closed in the finally block.
	 */
	private static void copyAsset(AssetFileDescriptor sourceFile, File targetFile) throws IOException {
		InputStream input = null;
		OutputStream output = null;
		
		try {
		    byte[] buffer = new byte[8192];
		    input = new BufferedInputStream(sourceFile.createInputStream());
		    output = new BufferedOutputStream(new FileOutputStream(targetFile));    
		    int read;
			while ((read = input.read(buffer)) != -1) {
			    output.write(buffer, 0, read);
		    }
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
		        if (input != null) input.close();
		        if (output != null) output.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	private void setWallpaper(int which) {
		if (wallpaperEnabled){ 
		// The chooser route is used from API 9, or earlier when WallpaperSupport reports chooser
		// support. Otherwise the asset stream goes straight to WallpaperManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isChooserSupported()) {
  			setWallpaperWithChooser(which);
		} else {
    		String photoPath = getPhotoPath(which);
    		if (photoPath == "") return;
			try {
			// The flag is raised before setStream so the change broadcast it triggers is
			// recognised by the receiver.
			wallpaperInProgress = true;
			try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
				WallpaperManager.getInstance(this).setStream(inputStream);
			}
			getActivityTitleForAnalytics();
			} catch (IOException e) {
					wallpaperInProgress = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					return;
			}
		}
		}
	}
	
	/**
	 * Exports the photo, resolves its MediaStore URI and starts an ATTACH_DATA chooser for it. If
	 * no activity can handle the chooser, it uses WallpaperSupport's fallback handler when one
	 * exists, and otherwise sets the wallpaper directly from the asset.
	 */
	private void setWallpaperWithChooser(int which) {
		if (wallpaperEnabled){ 
	    	String photoPath = getPhotoPath(which);
	    	if (photoPath == "") return;
    		// wallpaperEnabled is true inside this branch, so the export is always named
    		// "wallpaper" plus the original extension.
    		Uri exportUri = exportImage(which, wallpaperEnabled);
    		if (exportUri == null) {
    			Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    			return;
    		}
    		Uri mediaUri = findMediaUri(this, new File(exportUri.getPath()));
    		if (mediaUri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
	            intent.setDataAndType(mediaUri, "image/*");
	            intent.putExtra("mimeType", "image/*");
                // The grant flags let the chosen app read and write the MediaStore URI; NEW_TASK
                // launches the chooser as a separate task.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivityTitleForAnalytics();
                try {
                	startActivity(chooserIntent);
                    return;
            	} catch (ActivityNotFoundException e) {
                    // Fallback order: the external handler first, and only if there is none, the
                    // direct WallpaperManager path below.
                    if (WallpaperSupport.hasFallbackHandler()) {
                        WallpaperSupport.openFallbackHandler(this);
                        return;
                    }
                    try {
                		if (photoPath == "") return;
                		try {
	                	wallpaperInProgress = true;
            			try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
            				WallpaperManager.getInstance(this).setStream(inputStream);
            			}
            			getActivityTitleForAnalytics();
            			} catch (IOException e2) {
            				wallpaperInProgress = false;
            				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            				return;
            			}
                    }  catch (NullPointerException n) {
                    	return;
                    }
            	}
            }
        }
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // handle item selection
	    switch (item.getItemId()) {
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the adapter position set in onCreateContextMenu. The value -1 (no
		// position) goes to the superclass.
		int which = item.getItemId();
		if (which == -1) {
			return super.onContextItemSelected(item);
		}
		Intent chosenIntent = null;
		// Group 1 is wallpaper and group 3 is share, matching the groups added in
		// onCreateContextMenu. Group 2 is consumed without action.
		switch (item.getGroupId()) {
		case 1: // wallpaper
			if (wallpaperEnabled){ 
	          	// Request code and position are stored before the check, because the permission
	          	// callback needs both to resume.
	          	pendingRequestCode = 2;
                selectedItemId = which;

				if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // When a rationale is due, a dialog explains the need first. Only OK issues
                    // the request; Cancel leaves the action dropped.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Explain to the user why we need to write the file
                        String str = getString(R.string.file_save_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This which is the dialog button id; it shadows the menu
                                // position.
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                ActivityCompat.requestPermissions(Gallery226897.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setMessage(str)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode);
                    }
                } else {
                	// With permission already granted the wallpaper is set at once, skipping the
                	// callback.
                	setWallpaper(selectedItemId);
                }
			}
			break;
		case 2:
			break;
		case 3: // share
			if (shareEnabled){ 
				String photoPath = getPhotoPath(which);
				if (photoPath == "") {
					chosenIntent = null;
				} else {
	            	Intent intent = new Intent(Intent.ACTION_SEND);
	            	intent.setType("image/jpeg");
		            // Points at the asset through the FileAssetProvider authority, with the asset
		            // path appended, for example
		            // ".../FileAssetProvider/Gallery226897/gallery_9/a.jpg". The type is
		            // image/jpeg whatever the extension.
		            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dorlazo.mkiapp.music.provider.FileAssetProvider/" + photoPath));
		            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.share_using));
		            chosenIntent = chooserIntent;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Only the share branch sets chosenIntent. The wallpaper branch starts its own work and
		// still returns true.
		if (chosenIntent != null) {
			startActivity(chosenIntent);
		}
		return true;
	}
	
	/**
	 * Item count is the length of the Gallery226897_photo_index_files array. Each cell is a square
	 * whose side is the column width passed in.
	 */
	public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
		int photoFilesArrayId = R.array.Gallery226897_photo_index_files;
		String[] photoFileNames;
		Resources resources;
		private final LayoutInflater inflater;
		private ImageLoader imageLoader = null;
		private int thumbnailSize;
		private ItemClickListener itemClickListener;

		public PhotoIndexAdapter(Context context, int elementWidth, ItemClickListener listener) {
			super();
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources();
	        photoFileNames = resources.getStringArray(photoFilesArrayId);
			thumbnailSize = elementWidth;
			itemClickListener = listener;
		}


		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
	        ImageView thumbnail = null;
			private ItemClickListener clickListener;

			public PhotoViewHolder(View itemView, int thumbnailSize, ItemClickListener listener) {
				super(itemView);
				clickListener = listener;
	            itemView.setOnClickListener(this);
	            // A long press opens a menu only when at least one of the two actions is enabled.
	            if (wallpaperEnabled || shareEnabled) {
	            	itemView.setOnCreateContextMenuListener(this);
	            }
	            thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
	            // Equal width and height make each thumbnail a square of the computed column
	            // width.
	            if (thumbnail != null) thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
			}

			@Override
			public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		        // The position becomes the menu item id that onContextItemSelected reads back. It
		        // is -1 when the holder is no longer bound.
		        int which = getAdapterPosition();
		        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
		        	contextMenu.add(1, which, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
		        	contextMenu.add(3, which, 0, R.string.photo_context_menu_share);
				}
			}

			@Override
			public final void onClick(View v) {
				if (clickListener != null) {
					int position = getAdapterPosition();
					clickListener.onItemClick(position);
				}
			}				
		}

		@Override
		public final int getItemCount() {
			return photoFileNames.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoViewHolder photoViewHolder = (PhotoViewHolder)holder;
			if (photoViewHolder != null) {
				if (photoViewHolder.thumbnail != null) {
					// Builds the same path as getPhotoPath, without its empty-entry check.
					String photoPath = "Gallery226897" + "/" + "gallery_9" + "/" + photoFileNames[position];
					ImageLoadTask task = new ImageLoadTask(photoViewHolder.thumbnail, photoPath);
					// The tag marks which path the view expects. A drawable returned right away is
					// shown and the tag cleared; otherwise the tag and task stay with the loader.
					photoViewHolder.thumbnail.setTag(photoPath);
	                BitmapDrawable drawable = imageLoader.getDrawable(photoPath, task);
	                if (drawable != null) {
	                	photoViewHolder.thumbnail.setImageDrawable(drawable);
	    	            photoViewHolder.thumbnail.setTag(null);
	                }
				}
			}
		}
			
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(view, thumbnailSize, itemClickListener);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setWallpaper(selectedItemId);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register a receiver to get the status of the set wallpaper intent
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(wallpaperReceiver, filter);
		if (sourceId == -1) sourceId = SourceIdProvider.getSourceId(this);
      	setToolbarTitle(R.string.Gallery226897_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		if (recyclerView != null) {
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	        // Starts from a third of the shorter side, rounds the column count up, then spreads
	        // the full width evenly. For 1000x1920: min(333,640)=333, 1000/333=3, and 3<3.003
	        // gives 4 columns, so 1000/4=250 px each. For 1080x1920 the result is 3 columns of 360
	        // px.
	        columnWidth = Math.min(display.getWidth()/3, display.getHeight()/3);
	        columnCount = display.getWidth()/columnWidth;
	        if (columnCount < (double) display.getWidth() / (double) columnWidth) columnCount++;
	        columnWidth = display.getWidth()/columnCount;
			recyclerView.setHasFixedSize(true);
	        switch (layoutStyle) {
	        case 0 /* list */:
	        	layoutManager = new LinearLayoutManager(this);
	        	break;
	        case 1 /* grid */:
	            layoutManager = new GridLayoutManager(this, columnCount);
	            break;
	        default:
	        	layoutManager = new LinearLayoutManager(this);
	        	break;
	        }
	        recyclerView.setLayoutManager(layoutManager);
	        adapter = new PhotoIndexAdapter(this, columnWidth, this);
	        if (layoutStyle == 1 /* grid */) {
	        	// Spacing between cells is added only in grid mode.
	        	SpacingItemDecoration decoration = new SpacingItemDecoration(this, 4.0F);
	        	recyclerView.addItemDecoration(decoration);
	        }
				
			recyclerView.setAdapter(adapter);
		}
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads an ad into the content ad container; onDelayedAdLoad repeats this for the same
		// container.
		AdLoader.loadAd(this, layout);
	}
    

	@Override
    public void onStart() {
        super.onStart();
    }
    
	@Override
    public void onResume() {
        super.onResume();
    }
    
	@Override
    public void onPause() {
        super.onPause();
    }
    
	@Override
    public void onStop() {
        super.onStop();
    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; leaving it out would leak the receiver.
        unregisterReceiver(wallpaperReceiver);
    }
    
	@Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } 

}
