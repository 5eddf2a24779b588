/*
 * Queries the device media store for images, videos or audio through a LoaderManager cursor
 * loader, then turns the rows into MediaFile objects grouped into per-directory MediaFolder lists.
 * loadMediaData starts the loader; onLoadFinished copies the cursor into a MatrixCursor on the
 * calling thread and then walks that copy in a ThreadPool task. The listener first receives up to
 * 100 of the newest files through loadAllFirstHundred and then the full folder list through
 * loadComplete, both posted to the UI thread, or loadComplete(null) when the walk throws. The type
 * given to the constructor picks the loader id, the query and the projection, whose column order
 * the parsing code reads by position.
 */
package com.evvodex.wkz.weex.medialoader;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.evvodex.wkz.weex.medialoader.bean.MediaFile;
import com.evvodex.wkz.weex.medialoader.bean.MediaFolder;
import com.evvodex.wkz.weex.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaLoader {

    /**
     * These values serve as loader ids and as indexes into PROJECTION, so they must stay 0, 1 and
     * 2 in the same order as that array.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;

    /**
     * Parsing reads columns by position: 0 path, 1 name, 2 date added, 3 id, 4 size, 5 mime type,
     * then 6 width and 7 height.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Files.FileColumns.DATA, //图片的真实路径
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT
    };
    /**
     * Same first six positions as images, with duration added at index 8.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Files.FileColumns.DATA, //视频的真实路径
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DURATION
    };
    /**
     * Audio has no width or height, so index 6 is duration and index 7 is the album id, unlike the
     * video layout.
     */
    private static final String[] AUDIO_PROJECTION = {
            MediaStore.Files.FileColumns.DATA, //音频的真实路径
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.MediaColumns.DURATION,
            MediaStore.Audio.Media.ALBUM_ID
    };
    /**
     * Indexed by type, so PROJECTION[type][n] picks the column name that matches the query built
     * for that type.
     */
    private static final String[][] PROJECTION = {
            IMAGE_PROJECTION,
            VIDEO_PROJECTION,
            AUDIO_PROJECTION
    };

    /**
     * Used both as the loader id passed to initLoader and as the branch selector while parsing
     * rows.
     */
    private int type = TYPE_IMAGE;
    private FragmentActivity activity;
    private LocalMediaLoaderListener listener;

    public LocalMediaLoader(FragmentActivity activity, int type, LocalMediaLoaderListener listener) {
        this.activity = activity;
        this.type = type;
        this.listener = listener;
    }

    /**
     * initLoader reuses an existing loader with the same id for this activity instead of creating
     * a new one, so calling this again for the same type does not start a second query.
     */
    public void loadMediaData() {
        LoaderManager.getInstance(activity).initLoader(type, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                CursorLoader loader = null;
                if (id == TYPE_IMAGE) {
                    // Keeps only JPEG, PNG and GIF rows, sorted by DATE_ADDED (index 2) in
                    // descending order so the newest come first.
                    loader = new CursorLoader(
                            activity,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            IMAGE_PROJECTION,
                            MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                                    + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                                    + MediaStore.Files.FileColumns.MIME_TYPE + "=?",
                            new String[]{"image/jpeg", "image/png", "image/gif"},
                            IMAGE_PROJECTION[2] + " DESC");
                } else if (id == TYPE_VIDEO) {
                    // Only MP4 videos match; the same newest-first ordering applies.
                    loader = new CursorLoader(
                            activity,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            VIDEO_PROJECTION,
                            MediaStore.Files.FileColumns.MIME_TYPE + "=?",
                            new String[]{"video/mp4"},
                            VIDEO_PROJECTION[2] + " DESC");
                } else if (id == TYPE_AUDIO) {
                    // Accepts the two MPEG audio mime types, newest first.
                    loader = new CursorLoader(
                            activity,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            AUDIO_PROJECTION,
                            MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                                    + MediaStore.Files.FileColumns.MIME_TYPE + "=?",
                            new String[]{"audio/x-mpeg", "audio/mpeg"},
                            AUDIO_PROJECTION[2] + " DESC");
                }
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

                // The loader closes its cursor when newer data arrives or it is reset, so its rows
                // are copied here first. The copy is walked on a pool thread; every listener call
                // is posted back with runOnUiThread.
                final MatrixCursor data = cursor == null ? null : new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
                // moveToFirst returns false on an empty cursor, so an empty result leaves a copy
                // that has column names but no rows.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Numbers keep their type, so getInt and getLong below read them as before.
                        Object[] row = new Object[cursor.getColumnCount()];
                        for (int i = 0; i < row.length; i++) {
                            // Null columns fall through to the string branch and are stored as
                            // null.
                            if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                                row[i] = cursor.getLong(i);
                            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                                row[i] = cursor.getDouble(i);
                            } else {
                                row[i] = cursor.getString(i);
                            }
                        }
                        data.addRow(row);
                    } while (cursor.moveToNext());
                }
                // Each file is checked on disk while the copy is walked, so this work runs off the
                // UI thread.
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Only the lists shared with the posted Runnables need to be final;
                            // this one is captured only through the MediaFolder built after the
                            // loop.
                            List<MediaFile> allMediaFile = new ArrayList<>();
                            final List<MediaFile> allMediaFileFirstHundred = new ArrayList<>();
                            final List<MediaFolder> folderList = new ArrayList<>();

                            // With no rows, both lists stay empty and the listener still gets an
                            // empty first-hundred list and an empty folder list.
                            if (data != null && data.getCount() > 0) {
                                data.moveToFirst();
                                do {
                                    // Fields that a type does not read keep these defaults, so
                                    // audio files always carry width and height 0 and images carry
                                    // duration 0.
                                    String path = null;
                                    String name = null;
                                    long dateAdded = 0;
                                    long id = 0;
                                    long size = 0;
                                    String mimeType = null;
                                    int width = 0;
                                    int height = 0;
                                    long duration = 0;

                                    long album_id = 0;

                                    if (type == TYPE_IMAGE || type == TYPE_VIDEO || type == TYPE_AUDIO) {
                                        path = data.getString(data.getColumnIndexOrThrow(PROJECTION[type][0]));
                                        // A continue inside do-while jumps to the moveToNext
                                        // condition, so a skipped row still advances the cursor.
                                        if (TextUtils.isEmpty(path)) {
                                            continue;
                                        }

                                        // Rows whose file is gone from disk are dropped before
                                        // counting, so they fill no slot in the first hundred and
                                        // join no folder.
                                        File file = new File(path);
                                        if (!file.exists()) {
                                            continue;
                                        }
                                        // getColumnIndexOrThrow throws when a column is missing,
                                        // which the outer catch turns into loadComplete(null).
                                        name = data.getString(data.getColumnIndexOrThrow(PROJECTION[type][1]));
                                        dateAdded = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][2]));//媒体文件被添加的时间
                                        id = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][3]));//唯一记录ID
                                        size = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][4]));
                                        mimeType = data.getString(data.getColumnIndexOrThrow(PROJECTION[type][5]));
                                    }

                                    if (type == TYPE_IMAGE || type == TYPE_VIDEO) {
                                        width = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][6]));
                                        height = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][7]));
                                    }

                                    if (type == TYPE_VIDEO) {
                                        // Duration sits at index 8 for video and at index 6 for
                                        // audio, which is why the two types read it separately.
                                        duration = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][8]));
                                    }

                                    if (type == TYPE_AUDIO) {
                                        duration = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][6]));
                                        album_id = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][7]));
                                    }

                                    MediaFile mediaFile = new MediaFile(type, path, name, dateAdded, id, size, mimeType, width, height, duration, album_id);

                                    allMediaFile.add(mediaFile);

                                    // Rows arrive newest first, so these are the 100 most recently
                                    // added files that still exist.
                                    if (allMediaFileFirstHundred.size() < 100) {//最近里只要前一百张
                                        allMediaFileFirstHundred.add(mediaFile);
                                        // This fires exactly once, when the 100th file is added;
                                        // after that the size check above stops further additions
                                        // to the list.
                                        if (allMediaFileFirstHundred.size() == 100) {
                                            if (listener != null) {
                                                //加载完前100条数据先出来给回调处理
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        listener.loadAllFirstHundred(allMediaFileFirstHundred);
                                                    }
                                                });
                                            }
                                        }
                                    }


                                    // Finds or creates the folder for the file's parent directory;
                                    // a null result means no folder could be made, and the file
                                    // stays only in the all-files list.
                                    MediaFolder folder = findMediaFolder(mediaFile, folderList);
                                    if (folder != null) {
                                        folder.add(mediaFile);
                                    }


                                } while (data.moveToNext());

                                MediaFolder allMediaFolder = new MediaFolder("全部", allMediaFile);

                                // The all-files folder always goes first among the directory
                                // folders.
                                folderList.add(0, allMediaFolder);

                                // Only when more than 100 files exist; for example 250 files give
                                // [最近 (100), 全部 (250), directories…], while 80 files give [全部
                                // (80), directories…].
                                if (allMediaFileFirstHundred.size() < allMediaFile.size()) {
                                    //最近文件夹添加到第一条
                                    MediaFolder latestMediaFolder = new MediaFolder("最近", allMediaFileFirstHundred);
                                    folderList.add(0, latestMediaFolder);
                                }

                            }
                            if (listener != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With fewer than 100 files the early callback never
                                        // fired, so the list is sent here; at 100 or more it
                                        // already went out and is not repeated.
                                        if (allMediaFileFirstHundred.size() < 100) {
                                            listener.loadAllFirstHundred(allMediaFileFirstHundred);
                                        }
                                        listener.loadComplete(folderList);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // loadAllFirstHundred may already have run before the failure, so the
                            // listener can receive a partial list followed by a null folder list.
                            if (listener != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.loadComplete(null);
                                    }
                                });
                            }
                        } finally {
                            // The copy belongs to this walk alone, so it is closed here.
                            if (data != null) {
                                data.close();
                            }
                        }

                    }
                });
            }

            // Nothing here holds the loader's cursor, because its rows were copied in
            // onLoadFinished, so there is nothing to release.
            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }


    /**
     * 获取媒体文件所在的目录
     */
    private MediaFolder findMediaFolder(MediaFile mediaFile, List<MediaFolder> folderList) {
        if (mediaFile == null) return null;

        // Folders are keyed by the parent directory of the file's path.
        File originalFile = new File(mediaFile.DATA);
        final File parentFolder = originalFile.getParentFile();

        // A linear scan over the folders built so far, repeated for every file.
        for (MediaFolder folder : folderList) {
            // Matching compares the parent directory's full path with the folder's DATA, so
            // directories sharing a name stay apart.
            if (parentFolder.getAbsolutePath().equals(folder.DATA)) {
                return folder;
            }
        }

        try {
            // A directory not seen before starts a new folder built from this file and appended to
            // the list; if construction throws, the file joins no directory folder.
            MediaFolder folder = new MediaFolder(mediaFile);
            folderList.add(folder);
            return folder;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }


    /**
     * Calls arrive on the UI thread: loadAllFirstHundred once, then loadComplete once with the
     * folders, or with null after an error.
     */
    public interface LocalMediaLoaderListener {
        /**
         * 媒体文件加载完成
         */
        void loadComplete(List<MediaFolder> mediaItems);

        /**
         * 加载出前100条数据先出来给回调处理
         */
        void loadAllFirstHundred(List<MediaFile> mediaItemFirstMini);
    }
}
