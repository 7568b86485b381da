package com.belririo.tempur_china.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.apkfuns.logutils.LogUtils;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.util.SPUtils;

public class SplashActivity extends BaseActivity {
	private SurfaceView svSplash;
	private SurfaceHolder holder;
	private MediaPlayer player;
	private RelativeLayout rlParent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		svSplash=(SurfaceView) findViewById(R.id.sv_splash);
		rlParent = (RelativeLayout) findViewById(R.id.rl_parent);
		holder= svSplash.getHolder();
		holder.setKeepScreenOn(true);//保持屏幕常亮
		// The player exists only while the surface does. It is created in surfaceCreated and
		// released in surfaceDestroyed, so returning to the screen plays the video from the start.
		holder.addCallback(new SurfaceHolder.Callback() {//回调，当表面视图创建、改变、销毁时。进行监听
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				LogUtils.i("主线程运行的,创建表面视图");
				player = MediaPlayer.create(SplashActivity.this, R.raw.splash);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC); // 设置播放流的格式
				player.setDisplay(holder);//SERFaceHolder 可以通过回调方法监视 Surface 的物理格式和大小的修改和创建和销毁。
				player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);//设置视频缩放模式
				player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
						changeVideoSize();
					}
				});
				// MediaPlayer.create has already prepared the player, so this listener never fires
				// for it: playback is started below, once the listeners are set.
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {//设置异步监听事件，准备就绪
					@Override
					public void onPrepared(MediaPlayer mp) {
						LogUtils.i("播放的准备工作完毕");
						if (!player.isPlaying()) {
							player.start();
						}
					}
				});
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {//设置结束监听事件
					@Override
					public void onCompletion(MediaPlayer mp) {
						// When the video ends, isLogin is set and MainActivity opens; this screen
						// is then closed.
						SPUtils.put(SplashActivity.this, "isLogin", true);
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setClass(getApplication(), MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						finish();
					}
				});
				player.start();

			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				LogUtils.i("主线程中运行的,改变了,第一次创建也会调用");
			}
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {//当SurfaceView被销毁释放的时候调用。
				LogUtils.i("主线程中运行的,销毁了,activity从可见变为不可见就会调用");
				// Relies on surfaceCreated having run first. After release the field is null until
				// the surface is created again.
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
				player = null;
			}
		});
		
		
		
	}

	/**
	 * 解决视频的全屏问题
	 */
	public void changeVideoSize() {
		//获取视频固定的宽和高
		int videoWidth = player.getVideoWidth();
		int videoHeight = player.getVideoHeight();

		//获取SurfaceView需要显示的宽和高。
		int surfaceWidth = svSplash.getWidth();
		int surfaceHeight = svSplash.getHeight();
		/**
		 * 计算缩放比例
		 */
		float max;
		// Divides both sides by the larger ratio, so the video fits inside the surface and keeps
		// its aspect ratio. In portrait, for example, a 1920x1080 video on a 1080x1920 surface
		// gives ratios 1.778 and 0.5625. Using 1.778 yields 1080x608 after ceil. The surface's
		// size already follows the orientation, so landscape compares the same sides.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			//竖屏模式
			max = Math.max((float) videoWidth / (float) surfaceWidth,(float) videoHeight / (float) surfaceHeight);
		} else {
			//横屏模式
			max = Math.max(((float) videoWidth/(float) surfaceWidth),(float) videoHeight/(float) surfaceHeight);
		}
		//计算出需要显示的最终宽和高
		videoWidth = (int) Math.ceil((float) videoWidth/max);
		videoHeight = (int) Math.ceil((float) videoHeight/max);

		// The resized surface is centred vertically in rlParent.
		RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
		sp.addRule(RelativeLayout.CENTER_VERTICAL, rlParent.getId());
		svSplash.setLayoutParams(sp);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
