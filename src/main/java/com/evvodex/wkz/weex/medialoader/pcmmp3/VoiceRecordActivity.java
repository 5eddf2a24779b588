/*
 * Records an MP3 voice clip, plays it back and returns the file's path, size and duration to the
 * calling activity. onCreate reads an optional time limit and a quality value from the launching
 * intent, then builds the whole UI in code: a round progress ring with a level meter in the middle
 * and a panel holding record/stop, back and confirm buttons. One button steps through the states
 * kept in recorderPlayStopState: idle, recording, recorded, playing, then back to recorded.
 * VoiceRecord reports the recording start and sound levels through the callback methods. Those
 * callbacks move the elapsed-time text and the ring, and store a level for each 10 ms so playback
 * can show the same meter. The confirm button sends the file details back with setResult and ends
 * the activity.
 */
package com.evvodex.wkz.weex.medialoader.pcmmp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvodex.wkz.R;
import com.evvodex.wkz.weex.medialoader.pcmmp3.VoiceRecord.VoiceRecordCallBack;
import com.evvodex.wkz.weex.util.ThreadPool;
import com.evvodex.wkz.weex.util.ThreadPool.ThreadPoolMethodCallBack;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Acts as the click listener for its own buttons and as the callback that VoiceRecord calls with
 * status changes and levels.
 */
public class VoiceRecordActivity extends Activity implements OnClickListener,VoiceRecordCallBack {

	/**
	 * Intent extra key for an int passed unchanged to VoiceRecord.startRecord as the quality
	 * argument; it defaults to 0 when absent.
	 */
	public static final String VOICE_QUALITY = "VOICE_QUALITY";
	/**
	 * Intent extra key for the longest recording in milliseconds; 0 or absent means no limit, and
	 * the ring then simply shows full.
	 */
	public  static final String LIMITED_TIME_LENGTH = "LIMITED_TIME_LENGTH";
	/**
	 * Resolved against the external storage root each time a recording starts.
	 */
	public static final String RECORDER_VOICE_SAVE_PATH = "Bandou/recorderVoice/";// 录音文件的存储路径
	
	private Toast toast;
	
	private RelativeLayout mLayout;
	private RelativeLayout operateLayout;
	private ImageView recorderPlayStop;
	private ImageView toBack;
	private ImageView toConfirm;
	private RelativeLayout effectShowLayout;
	private RoundProgressBar progressEffect;
	private TextView effectShowState;
	/**
	 * Ten level bars stacked from top to bottom; the bottom bar has the lowest threshold and the
	 * top bar the highest.
	 */
	private ImageView[] decibelViews = new ImageView[10];
	private LinearLayout effectShowRecordRight;
	private TextView effectShowTime;
	private ImageView effectShowRecord;
	private ImageView effectShowPlay;
	private TextView effectShowEndTime;

	private String limitedTimeStr = null;//最大时间限制文字
	private String endTimeStr = null;//录制完成后音频文件的结束时间
	/**
	 * One level per 10 ms slot of the recording, created lazily on the first level sample and then
	 * read again during playback.
	 */
	private byte[] recordDecibel = null;//分贝值
	private int recorderPlayStopState = -1;//可用值为-1:初始状态，0:录音中，1：暂停录音/暂停播放,2:播放中
	private MediaPlayer mMediaPlayer;//声音播放器
	private boolean isPlaying = false;//是否处于播放状态，用于对播放进行手动暂停
	private boolean isPlayCompletion = false;//是否播放完成，用于触发播放完成事件

	private String voiceFilePath = null;//存储路径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		initParameters();
		View v = initView();
		this.setContentView(v);
		initBarColor();
	}
	
	/**
	 * Empty here; it runs after the content view is set, so a subclass can override it to colour
	 * the bars.
	 */
	protected void initBarColor(){
	}

	private long voiceRecordTime = 0;//开始录音的时间
	private long voiceRecordTimeSpace = 1000;//定时器的时间间隔
	private long voiceRecordTimeTemp = 0;//前一次定时结束后的时间
	
	private long limitedTime = 0;//最大录制时长

	private int quality = 0;
	
	/**
	 * 初始化所有参数
	 */
	private void initParameters() {
		// Both extras default to 0, and every later branch reads a limit of 0 as no limit.
		limitedTime = this.getIntent().getLongExtra(LIMITED_TIME_LENGTH, 0);
		quality = this.getIntent().getIntExtra(VOICE_QUALITY, 0);
	}

	/**
	 * 初始化所有界面
	 */
	private View initView() {
		mLayout = new RelativeLayout(this);

		operateLayout = new RelativeLayout(this);//操作布局
		initOperateLayout();
		
		mLayout.setBackgroundColor(0xffffffff);//白

		mLayout.addView(operateLayout);
		
		return mLayout;
	}
	
	/**
	 * 初始化操作布局
	 */
	private void initOperateLayout() {
		RelativeLayout.LayoutParams operateLayoutParams = null;
		RelativeLayout.LayoutParams recorderPlayStopParams = null;
		RelativeLayout.LayoutParams toBackParams = null;
		RelativeLayout.LayoutParams toConfirmParams = null;

		// A rotation result of 0 or 180 (display turned by 90 or 270 degrees) puts the panel as a
		// right-hand column one third of the screen height wide; otherwise it becomes a bottom
		// strip one third of the screen width tall.
		int previewDegree = getPreviewDegree(this);
		recorderPlayStop = new ImageView(this); 
		toBack = new ImageView(this);
		toConfirm = new ImageView(this);
		if (previewDegree % 180 == 0) {
			operateLayoutParams = new RelativeLayout.LayoutParams(this.getResources().getDisplayMetrics().heightPixels / 3, RelativeLayout.LayoutParams.MATCH_PARENT);
			operateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			recorderPlayStopParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			recorderPlayStopParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			toBackParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toBackParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			toBackParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			toBackParams.bottomMargin = this.getResources().getDisplayMetrics().heightPixels/8;
			
			toConfirmParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toConfirmParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			toConfirmParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			toConfirmParams.topMargin = this.getResources().getDisplayMetrics().heightPixels/8;
		} else {
			operateLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.getResources().getDisplayMetrics().widthPixels / 3);
			operateLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			operateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			recorderPlayStopParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			recorderPlayStopParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			toBackParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toBackParams.addRule(RelativeLayout.CENTER_VERTICAL);
			toBackParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			toBackParams.leftMargin = this.getResources().getDisplayMetrics().widthPixels/8;
			
			toConfirmParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toConfirmParams.addRule(RelativeLayout.CENTER_VERTICAL);
			toConfirmParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			toConfirmParams.rightMargin = this.getResources().getDisplayMetrics().widthPixels/8;
		}
		
		operateLayout.setLayoutParams(operateLayoutParams);
		
		recorderPlayStop.setLayoutParams(recorderPlayStopParams);
		toBack.setLayoutParams(toBackParams);
		toConfirm.setLayoutParams(toConfirmParams);
		
		recorderPlayStop.setScaleType(ScaleType.CENTER);
		recorderPlayStop.setImageResource(R.mipmap.audio_record);
		toBack.setImageResource(R.mipmap.audio_no);
		toBack.setScaleType(ScaleType.CENTER_CROP);
		toBack.setBackgroundResource(R.drawable.voice_recorder_btn_bg_circle_normal);
		toConfirm.setImageResource(R.mipmap.audio_yes);
		toConfirm.setScaleType(ScaleType.CENTER_CROP);
		toConfirm.setBackgroundResource(R.drawable.voice_recorder_btn_bg_circle_normal);
		
		operateLayout.addView(recorderPlayStop);
		operateLayout.addView(toBack);
		operateLayout.addView(toConfirm);
		
		effectShow();//声音效果展示
		
		// Must run after effectShow, because it sets the visibility of views that effectShow
		// creates.
		initOperateLogic();
	}
	
	/**
	 * 音效显示
	 */
	private void effectShow() {
		effectShowLayout = new RelativeLayout(this);//音效显示布局
		progressEffect = new RoundProgressBar(this);//进度显示
		LinearLayout effectLayout = new LinearLayout(this);//音效中心
		effectShowState = new TextView(this);//录音状态显示
		effectShowTime = new TextView(this);//录音时间显示
		RelativeLayout controlLayout = new RelativeLayout(this);//控制布局
		effectShowEndTime = new TextView(this);
		effectShowRecord = new ImageView(this);//录音按钮
		effectShowPlay = new ImageView(this);//播放按钮
		effectShowRecordRight = new LinearLayout(this);
		effectShowRecordRight.setOrientation(LinearLayout.VERTICAL);
		for(int i=0;i<decibelViews.length;i++){
			// i*2/2 equals i in integer maths, so the widths shrink from 15 dp at the top bar to 6
			// dp at the bottom bar, each 2 dp tall.
			LinearLayout.LayoutParams decibelViewParams = new LinearLayout.LayoutParams(dip2px(15-i*2/2),dip2px(2));
			decibelViewParams.topMargin = dip2px(1);
			decibelViewParams.bottomMargin = dip2px(1);
			decibelViews[i] = new ImageView(VoiceRecordActivity.this);
			decibelViews[i].setLayoutParams(decibelViewParams);
			decibelViews[i].setBackgroundColor(Color.WHITE);
			// Only the bottom bar starts visible, so the meter shows a baseline before any level
			// arrives.
			if(i==decibelViews.length-1){
				decibelViews[i].setVisibility(View.VISIBLE);
			}else{
				decibelViews[i].setVisibility(View.INVISIBLE);
			}
			effectShowRecordRight.addView(decibelViews[i]);
		}
		

		
		int effectSize = 0;
		// The ring is half the shorter screen side, e.g. 540 px on a 1080x1920 display, and the
		// inner disc is 25 dp smaller.
		if(this.getResources().getDisplayMetrics().widthPixels<this.getResources().getDisplayMetrics().heightPixels){
			effectSize = 1*this.getResources().getDisplayMetrics().widthPixels/2;
		}else{
			effectSize = 1*this.getResources().getDisplayMetrics().heightPixels/2;
		}
		int effectInnerSize = effectSize - dip2px(25);
		RelativeLayout.LayoutParams effectShowLayoutParams = new RelativeLayout.LayoutParams(effectSize,effectSize);
		effectShowLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams progressEffectParams = new RelativeLayout.LayoutParams(effectSize,effectSize);
		progressEffectParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams effectLayoutParams = new RelativeLayout.LayoutParams(effectInnerSize,effectInnerSize);
		effectLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams effectShowEndTimeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		effectShowEndTimeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams effectShowRecordParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		effectShowRecordParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams effectShowPlayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		effectShowPlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout.LayoutParams effectShowTimeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams effectShowRecordRightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		effectShowRecordRightParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		effectShowRecordRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		if (getPreviewDegree(this)%180 == 0) {
			effectShowLayoutParams.rightMargin = dip2px(50);
		}else{
			effectShowLayoutParams.bottomMargin = dip2px(50);
		}
		
		effectShowLayout.setLayoutParams(effectShowLayoutParams);
		progressEffect.setLayoutParams(progressEffectParams);
		effectLayout.setLayoutParams(effectLayoutParams);
		effectShowEndTime.setLayoutParams(effectShowEndTimeParams);
		effectShowRecord.setLayoutParams(effectShowRecordParams);
		effectShowPlay.setLayoutParams(effectShowPlayParams);
		effectShowTime.setLayoutParams(effectShowTimeParams);
		effectShowRecordRight.setLayoutParams(effectShowRecordRightParams);
		
		// Right padding of two ninths of the inner disc moves the level bars in from the disc's
		// right edge.
		effectShowRecordRight.setPadding(0, 0, effectInnerSize*2/9, 0);

		progressEffect.setMax(100);
		progressEffect.setProgress(0);
		progressEffect.setCircleColor(0xffe1e1e1);//浅灰色
		progressEffect.setCircleProgressColor(0xfffad50c);//橙色
		// A stroke of half the ring size is handed to RoundProgressBar, so the progress fills the
		// ring as a pie rather than a thin arc.
		progressEffect.setRoundWidth(effectSize/2);

		effectLayout.setBackgroundResource(R.drawable.voice_recorder_effect_bg);
		effectLayout.setGravity(Gravity.CENTER);
		effectLayout.setOrientation(LinearLayout.VERTICAL);

		effectShowState.setText(" ");
		effectShowState.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(27));
		effectShowState.setTextColor(0xffffffff);//白色
		effectShowState.setGravity(Gravity.CENTER);
		effectShowState.setPadding(0, 0, 0, dip2px(8));

		effectShowRecord.setImageResource(R.mipmap.audio_effect_record);
		effectShowRecord.setScaleType(ImageView.ScaleType.CENTER);
		
		effectShowPlay.setImageResource(R.mipmap.audio_effect_play);
		effectShowPlay.setScaleType(ImageView.ScaleType.CENTER);
		effectShowPlay.setPadding(dip2px(8), 0, 0, 0);

		effectShowTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(28));
		effectShowTime.setTextColor(0xffffffff);//白色
		effectShowTime.setGravity(Gravity.CENTER);
		effectShowTime.setCompoundDrawablePadding(dip2px(4));
		effectShowTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_recorder_btn_bg_red_spot, 0, 0, 0);
		effectShowTime.setPadding(0, dip2px(8), 0, 0);
		
		// With a limit, the ring's max is the limit in ms and the label shows it as mm:ss; e.g.
		// 75000 gives minute 1, second 15, "01:15".
		if (limitedTime>0) {
			int minute = (int) (limitedTime/(60*1000));
			int second = (int) ((limitedTime-minute*60*1000)/1000);
			limitedTimeStr = (minute<10?"0"+minute:minute)+":"+(second<10?"0"+second:second);
			effectShowTime.setText("00:00/"+limitedTimeStr);
			progressEffect.setMax(limitedTime);
		} else {
			effectShowTime.setText("00:00");
			progressEffect.setMax(100);
		}
		
		effectShowEndTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(50));
		effectShowEndTime.setTextColor(0xffffffff);//白色
		effectShowEndTime.setGravity(Gravity.CENTER);
		effectShowEndTime.setText("");

		effectShowLayout.addView(progressEffect);
		effectShowLayout.addView(effectLayout);
		effectLayout.addView(effectShowState);
		effectLayout.addView(controlLayout);
		effectLayout.addView(effectShowTime);
		controlLayout.addView(effectShowRecord);
		controlLayout.addView(effectShowPlay);
		controlLayout.addView(effectShowEndTime);
		controlLayout.addView(effectShowRecordRight);
		
		mLayout.addView(effectShowLayout);
	}
	
	private void initOperateLogic() {
		// Confirm stays hidden until a recording has been stopped, so there is nothing to return
		// before that.
		toConfirm.setVisibility(View.GONE);
		
		recorderPlayStop.setOnClickListener(this);
		toBack.setOnClickListener(this);
		toConfirm.setOnClickListener(this);
		
		effectShowState.setVisibility(View.INVISIBLE);
		
		effectShowRecordRight.setVisibility(View.INVISIBLE);
		effectShowPlay.setVisibility(View.INVISIBLE);
		
		effectShowEndTime.setVisibility(View.INVISIBLE);
		effectShowTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		progressEffect.setProgress(0);
	}
	
	/**
	 * Maps the display rotation to a preview angle: 0 gives 90, 90 gives 0, 180 gives 270 and 270
	 * gives 180; an unknown value stays 0.
	 */
	public static int getPreviewDegree(Activity activity) {
		// 获得手机的方向
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degree = 0;
		// 根据手机的方向计算相机预览画面应该选择的方向
		switch (rotation) {
		case Surface.ROTATION_0:
			degree = 90;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_180:
			degree = 270;
			break;
		case Surface.ROTATION_270:
			degree = 180;
			break;
		}
		
		return degree;
	}

	@Override
	public void onClick(View v) {
		// Back returns RESULT_CANCELED; any recording still running is stopped in onDestroy as the
		// activity finishes.
		if (toBack == v) {//返回
			this.setResult(RESULT_CANCELED);
			finish();
		}
		// Each tap advances the state: -1 starts recording (0), 0 stops it (1), 1 starts playback
		// (2) and 2 stops playback (back to 1).
		if (recorderPlayStop == v) {
			if (recorderPlayStopState == -1) {//开始录音
				recorderPlayStopState = 0;
				recorderPlayStop.setImageResource(R.mipmap.audio_stop);

				effectShowState.setText("录音中");
				effectShowState.setVisibility(View.VISIBLE);
				effectShowRecordRight.setVisibility(View.VISIBLE);
				effectShowTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_recorder_btn_bg_red_spot, 0, 0, 0);
				progressEffect.setProgress(0);
				
				File mDir = new File(Environment.getExternalStorageDirectory(),RECORDER_VOICE_SAVE_PATH);

				// A millisecond timestamp in the name gives each recording its own file.
				File mp3File = new File(mDir, "voice_record_"+System.currentTimeMillis()+".mp3");
				voiceFilePath = mp3File.getAbsolutePath();
				VoiceRecord.startRecord(voiceFilePath,quality,VoiceRecordActivity.this);
				
			} else if (recorderPlayStopState == 0) {//结束录音，存储mp3文件
				recorderPlayStopState = 1;
				recorderPlayStop.setImageResource(R.mipmap.audio_play);
				toConfirm.setVisibility(View.VISIBLE);
				
				effectShowState.setText("已录制");
				effectShowRecordRight.setVisibility(View.INVISIBLE);
				effectShowTime.setVisibility(View.INVISIBLE);
				effectShowRecord.setVisibility(View.INVISIBLE);
				effectShowPlay.setVisibility(View.INVISIBLE);
				
				effectShowEndTime.setVisibility(View.VISIBLE);
				effectShowTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				progressEffect.setMax(100);
				progressEffect.setProgress(100);
				// Recording is stopped before the file is opened, so the duration is read from the
				// finished MP3.
				VoiceRecord.stopRecord();
				
				// A temporary player reads the duration and is released straight away; if that
				// fails, endTimeStr stays null and the end-time label keeps its empty text.
				try {
					MediaPlayer player = new MediaPlayer();
					player.setDataSource(voiceFilePath);
					player.prepare();
					int totalTime = player.getDuration();
					player.release();

					int minute = totalTime/(60*1000);
					int second = (totalTime-minute*60*1000)/1000;
					endTimeStr = (minute<10?"0"+minute:minute+"")+":"+(second<10?"0"+second:second+"");
					effectShowEndTime.setText(endTimeStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else if (recorderPlayStopState == 1) {//开始播放
				// A non-null player means playback is still being set up or torn down, and the tap
				// is then ignored.
				if (mMediaPlayer == null) {
					recorderPlayStopState = 2;
					recorderPlayStop.setImageResource(R.mipmap.audio_stop);
					
					effectShowState.setText("播放中");
					effectShowRecord.setVisibility(View.INVISIBLE);
					effectShowEndTime.setVisibility(View.INVISIBLE);
					
					effectShowRecordRight.setVisibility(View.VISIBLE);
					effectShowTime.setVisibility(View.VISIBLE);
					effectShowPlay.setVisibility(View.VISIBLE);

					progressEffect.setProgress(0);
					try {
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.setDataSource(voiceFilePath);
						mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mediaplayer) {
								mMediaPlayer.start();
								isPlaying = true;
								isPlayCompletion = false;

								// The polling loop runs on a pool thread every 10 ms and posts
								// every view change through runOnUiThread, because views may only
								// be touched on the UI thread.
								ThreadPool.execute(new Runnable() {
									int duration = 0;
									int currentPosition = 0;
									
									@Override
									public void run() {
										duration=mMediaPlayer.getDuration();
										progressEffect.setMax(duration);
										// The loop ends when a manual stop clears isPlaying, the
										// player is released, or the completion listener sets
										// isPlayCompletion.
										while (isPlaying && mMediaPlayer!=null && !isPlayCompletion) {
											try {
												currentPosition = mMediaPlayer.getCurrentPosition();
												long _cTime = currentPosition;
												
												int minute = (int) (_cTime/(60*1000));
												int second = (int) ((_cTime-minute*60*1000)/1000);
												final String s = (minute<10?"0"+minute:minute+"")+":"+(second<10?"0"+second:second+"");
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														progressEffect.setProgress(currentPosition);
														if (endTimeStr == null) {
															effectShowTime.setText(s);
														} else {
															effectShowTime.setText(s+"/"+endTimeStr);
														}
													}
												});
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (effectShowRecordRight.getVisibility() == View.VISIBLE && recordDecibel != null) {
															Random random = new Random();
															// Playback reads the same 10 ms slots that recording
															// filled, wrapping with a modulo past the array end.
															// A recording stopped before any level was stored has
															// no recordDecibel; its playback leaves the bars as they are.
															int pos = currentPosition/10;
															if(pos>=recordDecibel.length){
																pos = pos%recordDecibel.length;
															}
															int level = recordDecibel[pos];
															if(level>0){
																for(int i=0;i<decibelViews.length;i++){
																	if(decibelViews[i]!=null){
																		int threshold = (decibelViews.length-i-1)*10;
																		if(level>0 && level>threshold){
																			decibelViews[i].setVisibility(View.VISIBLE);
																		}else{
																			decibelViews[i].setVisibility(View.INVISIBLE);
																		}
																	}
																}
															}
														}
													}
												});
												ThreadPool.sleep(10);
											} catch (Exception e) {
												e.printStackTrace();
												break;
											}
										}
										// isPlaying is still true only when playback ended by
										// itself; a manual stop has already cleared it and redrawn
										// the views.
										if (isPlaying) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													progressEffect.setMax(100);
													progressEffect.setProgress(100);
													
													if (endTimeStr == null) {
														effectShowTime.setText("");
													} else {
														effectShowTime.setText(endTimeStr+"/"+endTimeStr);
													}
													
													// Forces state 2 so the simulated click below runs
													// the stop-playback branch, which releases the
													// player and returns to the recorded state.
													if (recorderPlayStopState == 1) {
														recorderPlayStopState = 2;
													}
													recorderPlayStop.performClick();
												}
											});
										}
									}
								});
							}
						});
						// Only raises a flag; the polling thread sees it on its next pass and does
						// the UI clean-up.
						mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								isPlayCompletion = true;
							}
						});
						mMediaPlayer.prepare();
					} catch (IOException e) {
						e.printStackTrace();
						// The player that failed to prepare is released, so a later tap can try again.
						mMediaPlayer.release();
						mMediaPlayer = null;
						recorderPlayStopState = 1;
						recorderPlayStop.setImageResource(R.mipmap.audio_play);
						
						effectShowState.setText("已录制");
						effectShowRecordRight.setVisibility(View.INVISIBLE);
						effectShowTime.setVisibility(View.INVISIBLE);
						effectShowRecord.setVisibility(View.INVISIBLE);
						effectShowPlay.setVisibility(View.INVISIBLE);
						
						effectShowEndTime.setVisibility(View.VISIBLE);
						progressEffect.setMax(100);
						progressEffect.setProgress(100);
					}
				}
			} else if (recorderPlayStopState == 2) {//停止播放
				//释放声音播放器
				if (isPlaying){
					if (mMediaPlayer != null) {
						try {
							mMediaPlayer.stop();
							mMediaPlayer.release();
							mMediaPlayer = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					isPlaying = false;
				}
				
				// Returns to the recorded state with the full ring and the end time shown, the
				// same view that stopping a recording leaves.
				recorderPlayStopState = 1;
				recorderPlayStop.setImageResource(R.mipmap.audio_play);
				
				effectShowState.setText("已录制");
				effectShowRecordRight.setVisibility(View.INVISIBLE);
				effectShowTime.setVisibility(View.INVISIBLE);
				effectShowRecord.setVisibility(View.INVISIBLE);
				effectShowPlay.setVisibility(View.INVISIBLE);
				
				effectShowEndTime.setVisibility(View.VISIBLE);
				progressEffect.setMax(100);
				progressEffect.setProgress(100);
			}
		}
		// Confirm is visible only after recording stops, so voiceFilePath is normally set by then.
		if (toConfirm == v) {
			sendVoiceFileMessage();
		}
	}
	
	/**
	 * 将录音文件的路径、大小、时长返回到上一个activity
	 */
	private void sendVoiceFileMessage() {
		// Returns RESULT_OK with the extras "path", "size" in bytes and "time" in ms only when the
		// file exists; otherwise returns RESULT_CANCELED.
		String voice_path = voiceFilePath;
		long fileSize = 0l;
		long duration = 0l;
		boolean isFlag = false;
		if(voice_path != null) {
			File file = new File(voice_path);
			if (file.exists()) {
				fileSize = file.length();
				isFlag = true;
				
				// Reuses the playback player's duration when one exists; otherwise a temporary
				// player reads it, and an IOException leaves the duration at 0.
				if (mMediaPlayer != null) {
					duration = mMediaPlayer.getDuration();
				} else {
					try {
						MediaPlayer player = new MediaPlayer();
						player.setDataSource(voiceFilePath);
						player.prepare();
						duration = player.getDuration();
						player.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// Asks the media scanner to index the new file so other apps can find it.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+file)));
			}
		}
		
		if (isFlag) {
			
			Intent intent = new Intent();
			intent.putExtra("path",voice_path);
			intent.putExtra("size",fileSize);
			intent.putExtra("time",duration);
			
			setResult(RESULT_OK,intent);
			finish();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing while recording simulates a stop tap so the MP3 is finished and measured;
		// closing during playback stops and releases the player the same way.
		if (recorderPlayStopState == 0) {// 结束录音，存储mp3文件
			recorderPlayStop.performClick();
		} else if (recorderPlayStopState == 2) {// 停止播放
			if (isPlaying) {
				recorderPlayStop.performClick();
			}
		}
	}
	
	@Override
	public void callBack(int status, final String info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status == RECORD_START) {
					// Both the start time and the last-tick time are reset here, so elapsed time
					// and the one-second label ticks count from the real start of recording.
					voiceRecordTime = voiceRecordTimeTemp = System.currentTimeMillis();
					if (limitedTime > 0) {
						progressEffect.setProgress(0);
					} else {
						progressEffect.setProgress(100);
					}
					
					if (limitedTimeStr != null) {
						effectShowTime.setText("00:00/"+limitedTimeStr);
					} else {
						effectShowTime.setText("00:00");
					}
				}
			}
		});
	}

	@Override
	public void decibel(final double decibel) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long _cTime = System.currentTimeMillis();
				// With a limit the ring shows elapsed ms, capped at the limit; without one it
				// stays full.
				if (limitedTime > 0) {
					if (_cTime - voiceRecordTime <= limitedTime) {
						progressEffect.setProgress(_cTime - voiceRecordTime);
					} else {
						progressEffect.setProgress(limitedTime);
					}
				} else {
					progressEffect.setProgress(100);
				}
				
				// voiceRecordTimeTemp moves forward by exactly one second per pass, so a late call
				// catches up one second at a time, and temp is always a whole number of seconds.
				if (_cTime - voiceRecordTimeTemp >= voiceRecordTimeSpace) {
					voiceRecordTimeTemp = voiceRecordTimeTemp+voiceRecordTimeSpace;
					long temp = voiceRecordTimeTemp-voiceRecordTime;
					// Once the elapsed seconds reach the limit, a tap on the main button is
					// simulated 500 ms later, which stops the recording, and a notice is shown.
					if (limitedTime > 0 && temp >= limitedTime) {
						ThreadPool.executeDelay(500,new ThreadPoolMethodCallBack() {
							@Override
							public void callBack(String actionName, Object obj) {
								recorderPlayStop.performClick();
								showToast("已超过录音限制时间，录音已结束！");
							}
						});
					}
					
					int minute = (int) (temp/(60*1000));
					int second = (int) ((temp-minute*60*1000)/1000);
					String s = (minute<10?"0"+minute:minute+"")+":"+(second<10?"0"+second:second+"");
					if (limitedTimeStr != null) {
						effectShowTime.setText(s+"/"+limitedTimeStr);
					} else {
						effectShowTime.setText(s);
					}
				}
				
				// Level work runs only when at least 10 ms have passed since the last one-second
				// tick and the meter is visible, which it is only while recording or playing.
				if (_cTime - voiceRecordTimeTemp >= 10) {//记录分贝值并刷新分贝显示
					if (effectShowRecordRight.getVisibility() == View.VISIBLE) {
						if(recordDecibel==null){
							if (limitedTime>0) {
								// One slot per 10 ms of the limit, e.g. a 60000 ms limit gives
								// 6000 slots; without a limit there are 30000 slots, 300 seconds.
								recordDecibel = new byte[(int) limitedTime/10];
							} else {
								recordDecibel = new byte[30*1000];
							}
						}
						// Shifts and stretches the level, e.g. 50 becomes (50-30)*4 = 80; anything
						// at or below 30 gives no positive value and hides every bar.
						double curr = (decibel-30)*4;
						// The slot index is the elapsed time in 10 ms steps; samples past the end
						// of the array are not stored, though the bars still update.
						int pos = (int) ((_cTime-voiceRecordTime)/10);
						if(pos<recordDecibel.length){
							recordDecibel[pos]=(byte) Math.min(curr, 127);
						}
						// Bar i needs a value above (9-i)*10, so 80 lights the bars with
						// thresholds 0 to 70, indexes 2 to 9, eight bars counted from the bottom.
						for(int i=0;i<decibelViews.length;i++){
							if(decibelViews[i]!=null){
								int threshold = (decibelViews.length-i-1)*10;
								if(curr>0 && curr>threshold){
									decibelViews[i].setVisibility(View.VISIBLE);
								}else{
									decibelViews[i].setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				}
			}
		});
	}
	/**
	 * 根据手机的分辨率从 dip(像素) 的单位 转成为 px
	 */
	public int dip2px(float dpValue) {
		// Rounds half up, e.g. 25 dp at density 3.0 gives 75.5 and then 75 px.
		final float scale = this.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 sp 的单位 转成为 px 
	 */
	public float sp2px(float spValue) {
		// Scales by density and then by 10/18, e.g. 27 at density 3.0 gives 45 px.
		final float scale = this.getResources().getDisplayMetrics().density;
		return spValue*scale*10/18;
	}

	/**
	 * 弹出提示框
	 * 
	 * @param msg
	 *            提示内容
	 */
	public void showToast(String msg) {
		// Any toast still on screen is cancelled first, so a new message replaces the old one
		// instead of queuing behind it.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
}
