/*
 * Answers the help and reset dialogs' buttons: every press plays the bubble sound through the
 * panel, and only the positive button wipes the normal modes' records.
 */
package org.brivanix.circlepiecross;

import android.content.DialogInterface;

/**
 * 帮助对话框和重置对话框的按钮响应
 */
public class DialogClickListener implements DialogInterface.OnClickListener {

	private final GamePanel panel;

	public DialogClickListener(GamePanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		GamePanel.playDialogSound(panel, panel.soundBubble);
		// 确定: 清空普通模式的记录
		if (which == DialogInterface.BUTTON_POSITIVE) {
			GamePanel.resetProgress(panel);
		}
	}
}
