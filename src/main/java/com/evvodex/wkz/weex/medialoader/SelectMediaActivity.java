/*
 * Lets the user pick images, videos or audio files from device storage and hands the chosen paths
 * back to the calling activity. onCreate reads the media type, camera flag and selection limit
 * from the intent, builds a grid (a list for audio) and a sliding folder panel, then starts
 * LocalMediaLoader, whose two listener callbacks fill the shared lists showMediaFiles and
 * mediaFolders. The two inner adapters render those lists; ticking a tile's select mark adds to
 * selectMediaFiles up to selectCount, and the confirm button returns the paths, passes a video to
 * the trimmer, or opens the voice recorder. Results from the camera, the video recorder and the
 * voice recorder come back through onActivityResult, which either updates the lists in place or
 * finishes with a result.
 */
package com.evvodex.wkz.weex.medialoader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvodex.wkz.R;
import com.evvodex.wkz.ui.activity.trim.VideoTrimmerActivity;
import com.evvodex.wkz.utils.Eyes;
import com.evvodex.wkz.weex.dialog.WaitingDialog;
import com.evvodex.wkz.weex.medialoader.bean.MediaFile;
import com.evvodex.wkz.weex.medialoader.bean.MediaFolder;
import com.evvodex.wkz.weex.medialoader.pcmmp3.VoiceRecordActivity;
import com.evvodex.wkz.weex.medialoader.slidinguppanel.SlidingUpPanelLayout;
import com.evvodex.wkz.ui.activity.ShortVideoRecorderActivity;
import com.evvodex.wkz.weex.medialoader.video.VideoSelectUtil;
import com.evvodex.wkz.weex.util.KeyStore;
import com.evvodex.wkz.weex.util.ThreadPool;
import com.evvodex.wkz.weex.util.cache.ImageFileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("all")
@SuppressLint("SimpleDateFormat") public class SelectMediaActivity extends AppCompatActivity implements LocalMediaLoader.LocalMediaLoaderListener, View.OnClickListener {
    private GestureDetector mGestureDetector;
    private SlidingUpPanelLayout slidingLayout;
    private View mainViewPage;
    private View titleLeft,titleRight;
    private TextView titleText,slidingTitleText;
    private Toast toast;
    private RecyclerView recyclerView,slidingRecyclerView;
    private View confirmBtn;
    private TextView confirmNum,confirmText;
    private LocalMediaLoader localMediaLoader;
    /**
     * Side in pixels of each square grid tile, set in onCreate to screen width divided by column;
     * it is 0 until then, so holders must not be built before onCreate assigns it.
     */
    private int itemWidth =0;
    private int column = 4;
    /**
     * The list the main RecyclerView shows; when showCamera is set and the type is not audio, a
     * null entry at index 0 stands for the camera tile, and code reading entries must allow for
     * it.
     */
    private List<MediaFile> showMediaFiles = new ArrayList<>();
    /**
     * Files the user has ticked, in tick order; additions are checked against selectCount, so its
     * size never goes above that limit.
     */
    private List<MediaFile> selectMediaFiles = new ArrayList<>();
    /**
     * Folders listed in the sliding panel; loadComplete keeps a folder only if at least one file
     * survives its path filter.
     */
    private List<MediaFolder> mediaFolders = new ArrayList<>();
    private MediaFileAdapter mediaFileAdapter;
    private MediaFolderAdapter mediaFolderAdapter;
    /**
     * Fraction of the layout height the panel opens to when anchored; the anchor is set to 0 each
     * time the panel is collapsed here and restored when the title button reopens it.
     */
    private float slidingAnchorPoint =0.4f;
    /**
     * Keys read from the starting intent; EXTRA_RESULT and EXTRA_TAG are the keys of the intent
     * handed back to the caller.
     */
    public final static String EXTRA_MEDIA_TYPE = "EXTRA_MEDIA_TYPE";
    public final static String EXTRA_SHOW_CAMERA = "EXTRA_SHOW_CAMERA";
    public final static String EXTRA_SELECT_COUNT = "EXTRA_SELECT_COUNT";
    public final static String EXTRA_RESULT = "select_result";
    public final static String EXTRA_TAG = "select_tag";
    /**
     * Shared by the camera, the video recorder and the voice recorder launches; onActivityResult
     * tells them apart by mediaType, not by request code.
     */
    private static final int CAMERA_REQUESTCODE = 124;
    /**
     * Values of EXTRA_MEDIA_TYPE; TYPE_IMAGE is also compared with MediaFile.type to tell image
     * entries from others in the grid.
     */
    public final static int TYPE_IMAGE = 0;
    public final static int TYPE_VIDEO = 1;
    public final static int TYPE_AUDIO = 2;
    private int mediaType = TYPE_IMAGE;
    //Folder path where select store the extracted image and video
    private static final String SELECT_CACHE_PATH_FOLDER = "FireAdmin/selectCachePath/";
    /**
     * Relative to external storage; the camera is asked to write a timestamped JPEG into this
     * folder.
     */
    private static final String RECORDER_CAMERA_IMAGE_SAVE_PATH = "FireAdmin/cameraImage/";
    /**
     * Resolved against external storage and passed to the video recorder as VIDEO_SAVE_PATH.
     */
    private static final String RECORDER_VIDEO_SAVE_PATH = "FireAdmin/recorderVideo/";
    /**
     * Defaults used when the intent lacks the extras: camera tile on, and one file may be
     * selected.
     */
    private boolean showCamera = true;
    private int selectCount = 1;
    // A duration in ms as minutes:seconds, the minutes not wrapping past the hour: 3725000 gives "62:05".
    private static String formatDuration(long ms) { return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60); }
    /**
     * Shared static formatters; SimpleDateFormat and DecimalFormat are not thread-safe, and here
     * they are used only while binding audio rows, which runs on the UI thread.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    /**
     * Keeps at most two decimals and drops trailing zeros: 2.5 formats as "2.5" and 500.0 as
     * "500".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("##.##");
    /**
     * Each lock serialises its own kind of MediaMetadataRetriever work across background tasks, so
     * at most one frame grab and one cover read run at a time.
     */
    private Lock createVideoScreenshotlock = new ReentrantLock();
    private Lock audioAlbumlock = new ReentrantLock();
    private WaitingDialog waitingDialog;
    /**
     * Relative path of the photo the camera was last asked to write; null until a photo is
     * requested, and read back in onActivityResult.
     */
    private String cameraFileName = null;
    /**
     * Set once loadComplete has run; before that, leaving the anchored panel state shows the
     * waiting dialog again.
     */
    private boolean isCompleteData = false;
    /**
     * Flag store used by showAudioAlbum to remember which cover extractions were already
     * attempted.
     */
    private KeyStore keyStore = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature has to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_media);
        // The top status bar is transparent
        Eyes.INSTANCE.transparencyBar(this);
        // Light status bar with dark icons and text
        Eyes.INSTANCE.setLightStatusBar(this, true);
        // Extras are read first because mediaType decides the layout manager, the item layouts,
        // the panel heading and what the loader fetches.
        initIntentData();
        // Example: a 1080-pixel-wide screen with 4 columns gives 270-pixel tiles.
        itemWidth = getResources().getDisplayMetrics().widthPixels/column;
        slidingLayout = findViewById(R.id.sliding_layout);
        recyclerView = findViewById(R.id.RecyclerView);
        slidingRecyclerView = findViewById(R.id.SlidingRecyclerView);
        titleLeft = findViewById(R.id.layout_title_left);
        titleRight = findViewById(R.id.layout_title_right);
        titleText = findViewById(R.id.layout_title_text);
        slidingTitleText = findViewById(R.id.layout_sliding_title_text);
        mainViewPage = findViewById(R.id.mainViewPage);
        confirmBtn = findViewById(R.id.sliding_confirm_layout);
        confirmNum = findViewById(R.id.sliding_confirm_num);
        confirmText = findViewById(R.id.sliding_confirm_text);

        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);

        slidingLayout.setAnchorPoint(slidingAnchorPoint);
        // Audio shows one row per file; images and videos use a grid of square tiles.
        if(mediaType==TYPE_AUDIO){
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }else{
            recyclerView.setLayoutManager(new GridLayoutManager(this,column));
        }

        slidingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Both adapters start empty and read the shared lists directly, so the loader callbacks
        // only need to fill the lists and notify.
        recyclerView.setAdapter(mediaFileAdapter=new MediaFileAdapter());
        slidingRecyclerView.setAdapter(mediaFolderAdapter=new MediaFolderAdapter());

        // Results come back through this activity's listener methods, loadAllFirstHundred and
        // loadComplete.
        localMediaLoader = new LocalMediaLoader(this,mediaType,this);
        localMediaLoader.loadMediaData();

        // Panel heading chosen per media type; any other type value leaves the layout's own text.
        if(mediaType==TYPE_IMAGE){
            slidingTitleText.setText("更多图片");
        }
        if(mediaType==TYPE_VIDEO){
            slidingTitleText.setText("更多视频");
        }
        if(mediaType==TYPE_AUDIO){
            slidingTitleText.setText("更多音频");
        }

        // Returns true only while the panel is not collapsed, so the page consumes touches then; a
        // finger lifted on the page in that state collapses the panel.
        mainViewPage.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                boolean isShowPanel = slidingLayout.getPanelState()!= SlidingUpPanelLayout.PanelState.COLLAPSED;
                if(isShowPanel && event.getAction() == MotionEvent.ACTION_UP){
                    // Anchor is zeroed before collapsing; the title button puts slidingAnchorPoint
                    // back when it reopens the panel.
                    slidingLayout.setAnchorPoint(0.0f);
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                return isShowPanel;
            }
        });

        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override public void onPanelSlide(View panel,float slideOffset){ }

            @Override public void onPanelStateChanged(View panel,SlidingUpPanelLayout.PanelState previousState,SlidingUpPanelLayout.PanelState newState) {
                // Confirm hides while the panel opens and reappears on collapse if anything is
                // selected, or in audio mode with the camera on, where it acts as the entry to the
                // voice recorder.
                if(previousState==SlidingUpPanelLayout.PanelState.COLLAPSED && newState!=SlidingUpPanelLayout.PanelState.COLLAPSED){
                    confirmBtn.setVisibility(View.GONE);
                }
                if(newState==SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if (selectMediaFiles.size() > 0) {
                        confirmBtn.setVisibility(View.VISIBLE);
                    }else if(showCamera && mediaType==TYPE_AUDIO){
                        confirmBtn.setVisibility(View.VISIBLE);
                    }
                }
                // Leaving the anchored state before loadComplete has run brings the waiting dialog
                // back; loadComplete dismisses it once folders arrive.
                if(previousState==SlidingUpPanelLayout.PanelState.ANCHORED && !isCompleteData){
                    if(waitingDialog==null){
                        waitingDialog = new WaitingDialog(SelectMediaActivity.this);
                    }
                    waitingDialog.show("正在加载数据，请稍候...");
                }
            }
        });
        //default load data
        waitingDialog = new WaitingDialog(this);
        // Replaces any dialog the panel listener may have made; both loader callbacks dismiss it.
        waitingDialog.show("正在加载数据，请稍候...");
        // With nothing selected yet, audio mode with the camera on turns the confirm button into
        // the recorder entry: its label changes, the count is hidden and the button shows.
        if (showCamera) {
            if (mediaType == TYPE_AUDIO) {
                if (selectMediaFiles.size() == 0) {
                    confirmText.setText("录音");
                    confirmNum.setVisibility(View.GONE);
                    confirmBtn.setVisibility(View.VISIBLE);
                }
            }
        }
        // A rightward fling must cover at least this distance to close the screen; on a
        // 1080-pixel-wide screen it is 360 pixels.
        flingWidth = getResources().getDisplayMetrics().widthPixels/3;
        mGestureDetector  = new GestureDetector(this, simpleOnGestureListener);
    }

    /**
     * Each extra falls back to the field's current value, so a missing extra means images, camera
     * tile on and one selection; onCreate calls this before any list or adapter setup.
     */
    public void initIntentData(){
        mediaType = getIntent().getIntExtra(EXTRA_MEDIA_TYPE,mediaType);
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA,showCamera);
        selectCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT,selectCount);
        keyStore = KeyStore.getInstance(this);
    }

    /**
     * Replaces the shown list with the loader's first batch, skipping any path that contains a
     * colon; with the camera on and a type other than audio, a null camera tile goes to index 0,
     * then the grid refreshes and the waiting dialog closes. Example: a.jpg, x:y.jpg and b.jpg
     * with the camera on give null, a.jpg, b.jpg.
     */
    @Override public void loadAllFirstHundred(List<MediaFile> files) {
        showMediaFiles.clear();
        List<MediaFile> temp = new ArrayList<>();
        // A null batch leaves the list empty apart from the camera tile.
        if(files!=null){
            for(MediaFile mediaFile:files){
                if (mediaFile.DATA.contains(":")){
                    continue;
                }
                temp.add(mediaFile);
            }
        }
        showMediaFiles.addAll(temp);
        if(showCamera){
            if(mediaType!=TYPE_AUDIO){
                showMediaFiles.add(0,null);
            }
        }
        mediaFileAdapter.notifyDataSetChanged();
        if (waitingDialog != null){
            waitingDialog.dismiss();
        }
    }

    /**
     * Rebuilds the folder list: inside each folder, paths containing a colon are dropped and num
     * is lowered by one for each, and only folders that still hold files are kept. Example: a
     * folder with num 5 and two such paths keeps three files and num 3. Afterwards the data is
     * marked complete and the waiting dialog closes.
     */
    @Override public void loadComplete(List<MediaFolder> mediaFolderList) {
        mediaFolders.clear();
        List<MediaFolder> temp = new ArrayList<>();
        if(mediaFolderList!=null){
           for(MediaFolder mediaFolder:mediaFolderList){
               List<MediaFile> files = mediaFolder.getMediaFiles();
               if(files != null && files.size()>0){
                   List<MediaFile> tempFiles = new ArrayList<>();
                   for(MediaFile mediaFile:files){
                       if (mediaFile.DATA.contains(":")){
                           // num is changed in place on the loader's folder object, so the count
                           // shown in the panel matches the files actually kept.
                           --mediaFolder.num;
                           continue;
                       }
                       tempFiles.add(mediaFile);
                   }
                   // The filtered copy replaces the folder's list, so later reads through
                   // getMediaFiles see only kept files.
                   mediaFolder.setMediaFiles(tempFiles);
               }
               // Folders whose file list is null or empty after filtering are left out of the
               // panel.
               if(mediaFolder.getMediaFiles() !=null && mediaFolder.getMediaFiles().size()>0){
                   temp.add(mediaFolder);
               }
           }
            mediaFolders.addAll(temp);
        }
        mediaFolderAdapter.notifyDataSetChanged();
        if(temp!=null && temp.size()>0 && temp.get(0) != null){
            // The first folder's name becomes the title only when its count equals the number of
            // files the list shows, the camera tile (a null entry) not counted.
            if(temp.get(0).num == showMediaFiles.size() - (showMediaFiles.contains(null) ? 1 : 0)){
                titleText.setText(temp.get(0).DISPLAY_NAME);
            }
        }
        // From here on, the panel listener no longer shows the waiting dialog.
        isCompleteData = true;
        if (waitingDialog != null){
            waitingDialog.dismiss();
        }
    }

    /**
     * Handles the back arrow, the panel toggle and the confirm button; other ids fall through with
     * no effect.
     */
    @Override public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_title_left:
                finish();
                break;
            case R.id.layout_title_right:
                // The title button toggles the panel: from collapsed it anchors and restores
                // slidingAnchorPoint, from any other state it zeroes the anchor and collapses.
                if(slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED){
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    slidingLayout.setAnchorPoint(slidingAnchorPoint);
                }else{
                    slidingLayout.setAnchorPoint(0.0f);
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;
            case R.id.sliding_confirm_layout:
                // With nothing selected in audio mode, confirm opens the voice recorder; the time
                // limit and the quality are forwarded only when positive, and the quality is read
                // as VIDEO_QUALITY but passed on as VOICE_QUALITY.
                if (selectMediaFiles.size() <= 0 && mediaType == TYPE_AUDIO) {
                    Intent voiceRecordActivity = new Intent(this, VoiceRecordActivity.class);
                    Intent intent = getIntent();
                    long time = intent.getLongExtra("LIMITED_TIME_LENGTH", 0);
                    int quality = intent.getIntExtra("VIDEO_QUALITY", 0);
                    if (time > 0){
                        voiceRecordActivity.putExtra("LIMITED_TIME_LENGTH", time);
                    }
                    if (quality > 0){
                        voiceRecordActivity.putExtra("VOICE_QUALITY", quality);
                    }
                    startActivityForResult(voiceRecordActivity, CAMERA_REQUESTCODE);
                } else {
                    // Otherwise the selected paths are collected in the order they were ticked.
                    ArrayList<String> result = new ArrayList<>();
                    for (MediaFile mediaFile : selectMediaFiles) {
                        result.add(mediaFile.DATA);
                    }
                    // Video goes to the trimmer with the first selected path and the time limit,
                    // 10000 ms when the extra is missing; this branch sets no result and does not
                    // finish here.
                    if (mediaType == TYPE_VIDEO) {
                        VideoTrimmerActivity.call(this, result.get(0), getIntent().getLongExtra("LIMITED_TIME_LENGTH", 10 * 1000));
                    }
                    // Images and audio return the paths under EXTRA_RESULT and the media type
                    // under EXTRA_TAG, then finish.
                    if (mediaType == TYPE_IMAGE || mediaType == TYPE_AUDIO) {
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra(EXTRA_RESULT, result);
                        intent.putExtra(EXTRA_TAG, mediaType);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Shows a video thumbnail cached as a JPEG at SELECT_CACHE_PATH_FOLDER plus the video's own
     * path plus ".cache", under external storage, so each cache file mirrors its source path. With
     * isOk false and no cache file, a background task grabs a frame, writes it and posts back a
     * call with isOk true, which loads the cached file into the view.
     */
    private void showVideoScreenshot(boolean isOk,ImageView imageView,final String path,final int pos){
        final String cachePath = SELECT_CACHE_PATH_FOLDER+path+".cache";
        final File imageFile = new File(Environment.getExternalStorageDirectory(),cachePath);
        // The view is tagged with the path it now shows, so a late extraction for a recycled view
        // is not drawn into it.
        imageView.setTag(path);
        // isOk true skips the existence check and loads at once; it is passed only after the task
        // has written the cache file.
        if(!isOk && !imageFile.exists()){
            ThreadPool.executeLastInFirstOut(new Runnable() {
                @Override public void run() {
                    try {
                        // With no frame nothing is cached, so the placeholder background stays and
                        // the next bind tries again.
                        Bitmap bitmap = createVideoScreenshot(path);
                        if(bitmap==null){
                            return;
                        }
                        saveBitmapToPath(bitmap,imageFile);
                        // Freed once written, since display reloads from the cache file.
                        bitmap.recycle();
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if(path.equals(imageView.getTag())){
                                    showVideoScreenshot(true,imageView,path,pos);
                                }
                            }
                        });
                    }catch (Exception e){ e.printStackTrace(); }
                }
            });
        }else{
            // Also taken when a cache file already exists from an earlier bind or run.
            ImageFileCache.getInstance().loadImageToImageViewMultiplex(imageView,imageFile.getPath(),null);
        }
    }

    /**
     * Same cache layout and tag check as showVideoScreenshot, but for cover art embedded in the
     * audio file. A KeyStore flag per cache path records that extraction was tried, so while that
     * flag reads true a file without cover art is not opened again and the bind goes straight to
     * loading the cache path.
     */
    private void showAudioAlbum(boolean isOk,ImageView imageView,final String path,final int pos){
        final String cachePath = SELECT_CACHE_PATH_FOLDER+path+".cache";
        boolean isFileNo = keyStore.get(cachePath, false);
        final File imageFile = new File(Environment.getExternalStorageDirectory(),cachePath);
        imageView.setTag(path);
        if(!isFileNo && !isOk && !imageFile.exists()){
            ThreadPool.executeLastInFirstOut(new Runnable() {
                @Override public void run() {
                    try {
                        // Set before extracting, so the flag stands even when the file has no
                        // picture or reading throws.
                        keyStore.put(cachePath, true);
                        Bitmap bitmap = getAudioAlbum(path);
                        if(bitmap==null){
                            return;
                        }
                        saveBitmapToPath(bitmap,imageFile);
                        bitmap.recycle();
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if(path.equals(imageView.getTag())){
                                    showAudioAlbum(true,imageView,path,pos);
                                }
                            }
                        });
                    }catch (Exception e){ e.printStackTrace(); }
                }
            });
        }else{
            ImageFileCache.getInstance().loadImageToImageViewMultiplex(imageView,imageFile.getPath(),null);
        }
    }

    /**
     * Grabs one frame through MediaMetadataRetriever.getFrameAtTime() with no time, letting the
     * retriever pick the frame; any failure in reading leaves the result null.
     */
    private Bitmap createVideoScreenshot(String path){
        createVideoScreenshotlock.lock();
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            // Throws on a path it cannot read; the catch then leaves bitmap null.
            media.setDataSource(path);
            bitmap = media.getFrameAtTime();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever's resources are freed whether or not a
                // frame was read.
                media.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        createVideoScreenshotlock.unlock();
        return bitmap;
    }

    /**
     * Reads the file's embedded picture bytes and decodes them under audioAlbumlock; returns null
     * when there is no picture, the bytes do not decode, or reading fails.
     */
    public Bitmap getAudioAlbum(String path){
        audioAlbumlock.lock();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            mmr.setDataSource(path);
            byte[] datas = mmr.getEmbeddedPicture();
            // Embedded cover art, if the file has one
            if(datas != null){
                bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        audioAlbumlock.unlock();
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG after creating parent folders and returns the absolute path. An
     * existing file is kept untouched and its path returned. Only null input gives null; after a
     * failed write the partial file is deleted but the path is still returned, so a non-null
     * result does not prove the file exists.
     */
    private String saveBitmapToPath(Bitmap bitmap,File file){
        if(bitmap==null || file==null){
            return null;
        }
        if(file.exists()){
            return file.getAbsolutePath();
        }
        File folder = file.getParentFile();
        if (!folder.exists()){ folder.mkdirs(); }
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
            // JPEG quality 60 on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            try{
                if (fos != null) fos.close();
                // Stream is closed before deleting so the partial file can be removed.
                file.delete();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Back first closes an open panel and consumes the key; only with the panel collapsed does it
     * reach normal handling and close the screen.
     */
    @Override public boolean onKeyUp(int keyCode,KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED){
                slidingLayout.setAnchorPoint(0.0f);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                return true;
            }
        }
        return super.onKeyUp(keyCode,event);
    }

    /**
     * Cancels the previous toast so repeated warnings replace one another instead of queuing.
     */
    public void showToast(String str){
        if(toast!=null){ toast.cancel(); }
        toast = Toast.makeText(this,str, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Binds showMediaFiles to the main list; the item count is the list size, the null camera tile
     * included.
     */
    public class MediaFileAdapter extends RecyclerView.Adapter<MediaFileAdapter.MediaFileViewHolder>{

        /**
         * viewType is ignored; the layout depends only on mediaType, audio getting the row layout.
         */
        @Override public MediaFileViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
            if(mediaType == TYPE_AUDIO){
                return new MediaFileViewHolder(LayoutInflater.from(SelectMediaActivity.this).inflate(R.layout.item_media_file_audio, parent,false));
            }else{
                return new MediaFileViewHolder(LayoutInflater.from(SelectMediaActivity.this).inflate(R.layout.item_media_file, parent,false));
            }

        }
        @Override public void onBindViewHolder(MediaFileViewHolder holder,int position) {
            holder.setData(position);
        }
        @Override public int getItemCount() {
            return showMediaFiles.size();
        }

        /**
         * Holds the entry bound at its position and handles taps on the thumbnail, on the select
         * mark and, for audio rows, on the rest of the row.
         */
        public class MediaFileViewHolder  extends RecyclerView.ViewHolder implements View.OnClickListener{
            MediaFile mediaFile;
            int position;
            long waitingTime = 0;
            boolean waitingImage = false;
            Bitmap bitmap = null;
            ImageView image,select;
            LinearLayout videoTimeLayout;
            TextView videoTime,name,message;

            public MediaFileViewHolder(View itemView) {
                super(itemView);
                // Grid tiles are forced square at itemWidth; audio rows keep the size from their
                // layout.
                if(mediaType!=TYPE_AUDIO){
                    itemView.getLayoutParams().width = itemWidth;
                    itemView.getLayoutParams().height = itemWidth;
                }
                image = itemView.findViewById(R.id.image);
                select = itemView.findViewById(R.id.select);
                videoTimeLayout = itemView.findViewById(R.id.videoTimeLayout);
                videoTime = itemView.findViewById(R.id.videoTime);
                name = itemView.findViewById(R.id.name);
                message = itemView.findViewById(R.id.message);

                // Placeholder set as background sits behind the image bitmap and shows until a
                // thumbnail is drawn.
                if(mediaType==TYPE_VIDEO){
                    image.setBackgroundResource(R.mipmap.medialoader_video_placeholder);
                }else if(mediaType==TYPE_AUDIO){
                    image.setBackgroundResource(R.mipmap.medialoader_audio_placeholder);
                }
                image.setOnClickListener(this);
                select.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            /**
             * Reads the entry at position from the shared list; a null entry is drawn as the
             * camera tile.
             */
            public void setData(int position){
                mediaFile = showMediaFiles.get(position);
                this.position = position;
                if (mediaFile != null) {
                    // Clears the bitmap left by a recycled holder before anything new loads.
                    image.setImageBitmap(null);
                    if (mediaType == TYPE_IMAGE || mediaType == TYPE_VIDEO) {
                        // Entries of image type load straight from their path; other entries show
                        // the duration badge and receive a frame later from showVideoScreenshot.
                        if (mediaFile.type == TYPE_IMAGE) {
                            ImageFileCache.getInstance().loadImageToImageViewMultiplex(image, mediaFile.DATA, null);
                            videoTimeLayout.setVisibility(View.GONE);
                        } else {
                            videoTimeLayout.setVisibility(View.VISIBLE);
                            // Placeholder text stays if formatting throws.
                            videoTime.setText("00:00");
                            try {
                                videoTime.setText(formatDuration(mediaFile.DURATION));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (mediaType == TYPE_AUDIO) {
                        name.setText(mediaFile.DISPLAY_NAME);
                        // Bytes to KB; above 1000 KB the size shows in MB. Example: 2621440 bytes
                        // is 2560 KB, shown as "2.5MB"; 512000 bytes is 500 KB, shown as "500KB".
                        float KBCount = mediaFile.SIZE / 1024f;
                        String size = "";
                        if (KBCount > 1000) {
                            size = DECIMAL_FORMAT.format((double) KBCount / 1024f) + "MB";
                        } else {
                            size = DECIMAL_FORMAT.format(KBCount) + "KB";
                        }
                        // DATE_ADDED is treated as seconds and scaled to milliseconds for the
                        // date.
                        size += " | " + DATE_FORMAT.format(new Date(mediaFile.DATE_ADDED * 1000));

                        // Under one second, exactly 0 shows 00:00 and 1 to 999 ms shows 00:01,
                        // where formatDuration would give 00:00.
                        if (mediaFile.DURATION < 1000) {
                            if (mediaFile.DURATION == 0) {
                                size += " | " + "00:00";
                            } else {
                                size += " | " + "00:01";
                            }
                        } else {
                            size += " | " + formatDuration(mediaFile.DURATION);
                        }
                        message.setText(size);
                    }
                    // A holder recycled from the camera tile gets its select mark back.
                    select.setVisibility(View.VISIBLE);
                    // Matching uses contains, so it depends on MediaFile.equals; audio uses a
                    // different unselected icon from the grid.
                    if (selectMediaFiles.contains(mediaFile)) {
                        select.setImageResource(R.mipmap.medialoader_selected);
                    } else {
                        if (mediaType == TYPE_AUDIO) {
                            select.setImageResource(R.mipmap.medialoader_select_g);
                        } else {
                            select.setImageResource(R.mipmap.medialoader_select);
                        }
                    }
                    // Video frames and audio covers are requested after the select mark is set and
                    // may arrive later into the same image view.
                    if (mediaType == TYPE_VIDEO) {
                        showVideoScreenshot(false, image, mediaFile.DATA, this.position);
                    }
                    if (mediaType == TYPE_AUDIO) {
                        showAudioAlbum(false, image, mediaFile.DATA, this.position);
                    }
                }else{
                    // Camera tile: clearing the tag makes a pending thumbnail for this recycled
                    // view fail its path check, so it is not drawn over the camera icon.
                    videoTimeLayout.setVisibility(View.GONE);
                    select.setVisibility(View.GONE);
                    image.setTag(null);
                    image.setImageResource(R.mipmap.medialoader_camera);
                }
            }

            @Override public void onClick(View v) {
                switch (v.getId()){
                    case R.id.image:
                        // The camera tile in image mode asks an outside camera app to write a new
                        // photo; in video mode it opens the in-app recorder.
                        if(mediaFile == null){
                            if(mediaType==TYPE_IMAGE) {
                                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                // Name is IMG_ plus a yyyyMMdd_HHmmss timestamp plus .jpg,
                                // relative to external storage; kept in cameraFileName for
                                // onActivityResult.
                                cameraFileName = RECORDER_CAMERA_IMAGE_SAVE_PATH + "IMG_" + simpleDateFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
                                File imageFile = new File(Environment.getExternalStorageDirectory(),cameraFileName);
                                // Parent folders and an empty target file are created before the
                                // capture starts.
                                if (!imageFile.exists()) {
                                    if (!imageFile.getParentFile().exists()) {
                                        imageFile.getParentFile().mkdirs();
                                    } try {
                                        imageFile.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Uri uri;
                                // From Android N a file URI passed to another app raises
                                // FileUriExposedException, so a content URI from the app's
                                // FileProvider is used with read permission granted.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, getPackageName() + ".fileprovider",imageFile);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(imageFile);
                                }
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                startActivityForResult(intent, CAMERA_REQUESTCODE);
                            }
                            if(mediaType==TYPE_VIDEO){
                                Intent captureIntent = new Intent(SelectMediaActivity.this, ShortVideoRecorderActivity.class);
                                File outFile = new File(Environment.getExternalStorageDirectory(), RECORDER_VIDEO_SAVE_PATH);
                                captureIntent.putExtra("VIDEO_SAVE_PATH", outFile.getAbsolutePath());
                                // Time, size, width and height limits from the starting intent are
                                // forwarded only when positive, so missing extras leave them off
                                // the recorder intent.
                                Intent intent = getIntent();
                                long time = intent.getLongExtra("LIMITED_TIME_LENGTH", 0);
                                long size = intent.getLongExtra("LIMITED_FILE_LENGTH", 0);
                                int width = intent.getIntExtra("VIDEO_WIDTH", 0);
                                int height = intent.getIntExtra("VIDEO_HEIGHT", 0);
                                int quality = intent.getIntExtra("VIDEO_QUALITY", 0);
                                if (time > 0){
                                    captureIntent.putExtra("LIMITED_TIME_LENGTH", time);
                                }
                                if (size > 0){
                                    captureIntent.putExtra("LIMITED_FILE_LENGTH", size);
                                }
                                if (width > 0){
                                    captureIntent.putExtra("VIDEO_WIDTH", width);
                                }
                                if (height > 0){
                                    captureIntent.putExtra("VIDEO_HEIGHT", height);
                                }
                                if (quality > -1){
                                    captureIntent.putExtra("VIDEO_QUALITY", quality);
                                }
                                startActivityForResult(captureIntent, CAMERA_REQUESTCODE);
                            }
                        }else{
                            // Tapping a real entry opens it in an outside viewer, with an image,
                            // video or audio MIME type chosen by mode.
                            if(mediaType==TYPE_IMAGE) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, getPackageName() + ".fileprovider",new File(mediaFile.DATA));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(mediaFile.DATA));
                                }
                                intent.setDataAndType(uri, "image/*");
                                startActivity(intent);
                            }
                            if(mediaType==TYPE_VIDEO){
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, getPackageName() + ".fileprovider",new File(mediaFile.DATA));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(mediaFile.DATA));
                                }
                                intent.setDataAndType(uri, "video/*");
                                startActivity(intent);
                            }
                            if(mediaType==TYPE_AUDIO){
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, getPackageName() + ".fileprovider",new File(mediaFile.DATA));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(mediaFile.DATA));
                                }
                                intent.setDataAndType(uri, "audio/*");
                                startActivity(intent);
                            }
                        }
                        break;
                    case R.id.select:
                        // Toggles selection for a real entry; the camera tile has no select mark
                        // to tap.
                        if(mediaFile!=null){
                            if(selectMediaFiles.contains(mediaFile)){
                                if(mediaType==TYPE_AUDIO){
                                    select.setImageResource(R.mipmap.medialoader_select_g);
                                }else{
                                    select.setImageResource(R.mipmap.medialoader_select);
                                }
                                selectMediaFiles.remove(mediaFile);
                                // When the last entry is removed, the confirm button hides, except
                                // in audio mode with the camera on, where it goes back to the
                                // recorder label with the count hidden.
                                if(selectMediaFiles.size()<=0){
                                    if(showCamera){
                                        if (mediaType == TYPE_AUDIO) {
                                            confirmText.setText("录音");
                                            confirmNum.setVisibility(View.GONE);
                                        } else {
                                            confirmBtn.setVisibility(View.GONE);
                                        }
                                    }else{
                                        confirmBtn.setVisibility(View.GONE);
                                    }
                                }
                                confirmNum.setText(selectMediaFiles.size()+"");
                            }else{
                                // Example: with selectCount 1 and one file ticked, ticking another
                                // file only shows the limit toast.
                                if (selectMediaFiles.size() < selectCount){
                                    select.setImageResource(R.mipmap.medialoader_selected);
                                    selectMediaFiles.add(mediaFile);
                                    confirmNum.setText(selectMediaFiles.size()+"");
                                    confirmText.setText("确定");
                                    confirmNum.setVisibility(View.VISIBLE);
                                    confirmBtn.setVisibility(View.VISIBLE);
                                }else{
                                    showToast("已达到最高选择数量");
                                }
                            }
                        }
                        break;
                    default:
                        // A tap on the row outside the image and mark acts only in audio mode,
                        // playing the file; audio mode adds no null camera entry, so mediaFile is
                        // set there.
                        if(itemView == v){
                            if(mediaType==TYPE_AUDIO){
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, getPackageName() + ".fileprovider",new File(mediaFile.DATA));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(mediaFile.DATA));
                                }
                                intent.setDataAndType(uri, "audio/*");
                                startActivity(intent);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Binds mediaFolders to the panel list; tapping a folder swaps its files into the main grid.
     */
    public class MediaFolderAdapter extends RecyclerView.Adapter<MediaFolderAdapter.MediaFolderViewHolder>{
        @Override public MediaFolderViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
            return new MediaFolderViewHolder(LayoutInflater.from(SelectMediaActivity.this).inflate(R.layout.item_media_folder, parent,false));
        }
        @Override public void onBindViewHolder(MediaFolderViewHolder holder,int position) {
            holder.setData(position);
        }
        @Override public int getItemCount() {
            return mediaFolders.size();
        }
        public class MediaFolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            MediaFolder mediaFolder;
            ImageView image;
            TextView name,count;
            int position;
            /**
             * Gives folder covers the same placeholder backgrounds as the main grid.
             */
            public MediaFolderViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                name = itemView.findViewById(R.id.name);
                count = itemView.findViewById(R.id.count);
                if(mediaType==TYPE_VIDEO){
                    image.setBackgroundResource(R.mipmap.medialoader_video_placeholder);
                }else if(mediaType==TYPE_AUDIO){
                    image.setBackgroundResource(R.mipmap.medialoader_audio_placeholder);
                }
                itemView.setOnClickListener(this);
            }
            /**
             * Cover comes from FIRST_DATA: loaded directly for images, as a video frame, or as
             * embedded audio art.
             */
            public void setData(int position){
                mediaFolder = mediaFolders.get(position);
                this.position = position;
                if(mediaFolder!=null){
                    image.setImageBitmap(null);
                    name.setText(mediaFolder.DISPLAY_NAME);
                    count.setText(mediaFolder.num+"");
                    if(mediaType==TYPE_IMAGE){
                        ImageFileCache.getInstance().loadImageToImageViewMultiplex(image,mediaFolder.FIRST_DATA,null);
                    }
                    if(mediaType==TYPE_VIDEO){
                        showVideoScreenshot(false,image,mediaFolder.FIRST_DATA,this.position);
                    }
                    if(mediaType==TYPE_AUDIO){
                        showAudioAlbum(false,image,mediaFolder.FIRST_DATA,this.position);
                    }
                }
            }
            /**
             * Replaces the grid with this folder's files and sets the title, then clicks the title
             * button, which collapses the panel since it is open during the tap.
             */
            @Override public void onClick(View v) {
                if(mediaFolder!=null){
                    titleText.setText(mediaFolder.DISPLAY_NAME);
                    showMediaFiles.clear();
                    showMediaFiles.addAll(mediaFolder.getMediaFiles());
                    //若有添加拍照图片，则需要手动实现来添加数据源项
                    if(position == 0 && showCamera && mediaType != TYPE_AUDIO){
                        // Only the first folder gets the camera tile back; the index 0 check stops
                        // a second null when its list already starts with one, as after
                        // onActivityResult copies the shown list into it.
                        if(showMediaFiles.get(0)!= null){
                            showMediaFiles.add(0,null);
                        }
                    }
                    mediaFileAdapter.notifyDataSetChanged();
                    titleRight.performClick();
                }
            }
        }
    }

    /**
     * Only RESULT_OK is handled. Request code 1 passes the returned intent straight to the caller;
     * CAMERA_REQUESTCODE is split by mediaType into the camera photo, the recorded video and the
     * recorded audio.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != Activity.RESULT_OK) return;
        if (requestCode == 1) {
            setResult(RESULT_OK, data);
            finish();
        }
        if(requestCode == CAMERA_REQUESTCODE && showMediaFiles!=null){
            if(mediaType==TYPE_IMAGE) {
                if(cameraFileName != null){
                    File file = new File(Environment.getExternalStorageDirectory(), cameraFileName);
                    // Media scanner broadcast so the new file enters the system media index.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
                    // Inserted at index 1, right after the camera tile at index 0, which is the
                    // tile that started the capture.
                    showMediaFiles.add(1, new MediaFile(TYPE_IMAGE, file.getAbsolutePath(), null, 0, 0, 0, null, 0, 0, 0, 0));
                    mediaFileAdapter.notifyDataSetChanged();
                    // The first folder's files become the shown list, camera tile included, and
                    // every folder whose cover matched the old first cover now takes the new photo
                    // as its cover.
                    if (mediaFolders != null && mediaFolders.size() > 0) {
                        mediaFolders.get(0).getMediaFiles().clear();
                        mediaFolders.get(0).getMediaFiles().addAll(showMediaFiles);
                        String firstData = mediaFolders.get(0).FIRST_DATA;
                        mediaFolders.get(0).FIRST_DATA = file.getAbsolutePath();
                        for (MediaFolder mediaFolder : mediaFolders) {
                            if (TextUtils.equals(mediaFolder.FIRST_DATA, firstData)) {
                                mediaFolder.FIRST_DATA = file.getAbsolutePath();
                            }
                        }
                        mediaFolderAdapter.notifyDataSetChanged();
                    }
                }
            }
            if(mediaType==TYPE_VIDEO){
                // The recorder returns the saved video's file path in the result's data URI.
                String path = data.getData().getPath();
                if (path == null) return;
                final File file = new File(path);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
                if (waitingDialog == null){
                    waitingDialog = new WaitingDialog(this);
                }
                waitingDialog.show("请稍候...");
                SelectMediaActivity activity = this;
                // getVideoFileMessage runs off the UI thread; both outcomes are posted back with
                // runOnUiThread.
                ThreadPool.execute(() -> {
                    Object[] videoMsg = VideoSelectUtil.getVideoFileMessage(path);
                    // The chosen path is returned only when getVideoFileMessage yields exactly six
                    // values. Otherwise no result is set here and the waiting dialog is dismissed.
                    if (videoMsg == null || videoMsg.length != 6) {
                        activity.runOnUiThread(() -> waitingDialog.dismiss());
                        return;
                    }
                    // Returns only the recorded path under EXTRA_RESULT; unlike the confirm path
                    // for images and audio, no EXTRA_TAG is set.
                    activity.runOnUiThread(() -> {
                        Intent intent = new Intent();
                        ArrayList<String> result = new ArrayList<>();
                        result.add(path);
                        intent.putStringArrayListExtra(EXTRA_RESULT, result);
                        activity.setResult(RESULT_OK, intent);
                        activity.finish();
                    });
                });
            }
            if (mediaType == TYPE_AUDIO) {
                // The voice recorder returns the path, the size and the duration under its own
                // extra names.
                String path = data.getStringExtra("path");
                long size = data.getLongExtra("size", 0);
                long duration = data.getLongExtra("time", 0);
                if (path == null) return;
                final File file = new File(path);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
                // The task posts straight back to the UI thread, so every list change below
                // happens there.
                ThreadPool.execute(new Runnable() {
                    @Override public void run() {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // New recording goes to index 0, since audio mode has no camera
                                // tile, with DATE_ADDED as the current time in seconds to match
                                // the scaling in setData.
                                showMediaFiles.add(0, new MediaFile(TYPE_AUDIO, file.getAbsolutePath(),file.getName(), System.currentTimeMillis() / 1000, 0, size, null, 0, 0, duration, 0));
                                mediaFileAdapter.notifyDataSetChanged();
                                if (mediaFolders != null && mediaFolders.size() > 0) {
                                    mediaFolders.get(0).getMediaFiles().clear();
                                    mediaFolders.get(0).getMediaFiles().addAll(showMediaFiles);
                                    String firstData = mediaFolders.get(0).FIRST_DATA;
                                    mediaFolders.get(0).FIRST_DATA = file.getAbsolutePath();
                                    for (MediaFolder mediaFolder : mediaFolders) {
                                        if (TextUtils.equals(mediaFolder.FIRST_DATA, firstData)) {
                                            mediaFolder.FIRST_DATA = file.getAbsolutePath();
                                        }
                                    }
                                    mediaFolderAdapter.notifyDataSetChanged();
                                    // Scrolls back to the top so the new recording is in view.
                                    recyclerView.scrollToPosition(0);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Set in onCreate to a third of the screen width; read in onFling.
     */
    private int flingWidth  = 0;
    // A quick rightward swipe closes the screen
    private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Time of the last down event, used to measure how long the gesture took.
        private long downTime = 0;
        @Override public boolean onDown(MotionEvent e) {
            downTime = System.currentTimeMillis();
            return super.onDown(e);
        }
        // Closes with a slide-out animation when the gesture took under 200 ms, moved right by at
        // least flingWidth, and moved vertically by more than minus flingWidth and at most
        // flingWidth/3. Example with flingWidth 360: 400 px right and 100 px down in 150 ms
        // closes; 130 px down does not, as the limit is 120.
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
            float x1 = e1.getRawX();
            float x2 = e2.getRawX();
            if ((System.currentTimeMillis() - downTime) < 200) {
                float startY = e1.getRawY();
                float endY = e2.getRawY();
                float diff = endY - startY;
                if (diff <= flingWidth/3 && diff > flingWidth*-1) {
                    if (x2-x1 >= flingWidth) {
                        finish();
                        overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_out_right);
                    }
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    /**
     * Every touch goes to the gesture detector before normal dispatch, so the swipe works over the
     * lists too; the detector's return value does not change dispatch.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
