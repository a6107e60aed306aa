package org.brivanix.circlepiecross;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * 启动界面: 按屏幕尺寸设置 GamePanel 的静态宽高后载入只含 GamePanel 的布局
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GamePanel's constructor already sizes its text from these, so they come first.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		GamePanel.screenWidth = metrics.widthPixels;
		GamePanel.screenHeight = metrics.heightPixels;
		setContentView(R.layout.main);
	}
}
