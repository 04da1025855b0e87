/*
 * A full-screen translucent dialog that shows a title, a message, two buttons and two radio
 * buttons from the wallet_custom_dialog layout. The constructor only stores the title and
 * listeners. onCreate inflates the layout, finds the views and attaches the stored text and
 * listeners, so the view fields stay null until the dialog is first created.
 */
package joon.pat_puppy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

public class ConfirmDialog extends Dialog {

	private TextView titleView;
	private TextView contentView;
	private Button leftButton;
	private Button rightButton;

	private String title;
	private String message;

	private View.OnClickListener leftListener;
	private View.OnClickListener rightListener;

	private RadioButton firstRadio;
	private RadioButton secondRadio;

	private View.OnClickListener firstRadioListener;
	private View.OnClickListener secondRadioListener;

	public ConfirmDialog(Context context, String title, View.OnClickListener leftListener, View.OnClickListener firstRadioListener, View.OnClickListener secondRadioListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.title = title;
		this.leftListener = leftListener;
		this.firstRadioListener = firstRadioListener;
		this.secondRadioListener = secondRadioListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh LayoutParams replaces the window's attributes, dimming whatever is behind the
		// dialog by 0.8.
		WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
		lp.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount=0.8f;
		getWindow().setAttributes(lp);
		setContentView(R.layout.wallet_custom_dialog);

		titleView = findViewById(R.id.txt_title);
		contentView = findViewById(R.id.txt_content);
		leftButton = findViewById(R.id.btn_left);
		rightButton = findViewById(R.id.btn_right);
		firstRadio = findViewById(R.id.radio0);
		secondRadio = findViewById(R.id.radio1);

		titleView.setText(title);
		contentView.setText(message);

		// Both buttons are wired only when both listeners exist. With just the left one, only the
		// left button responds, and with no left listener neither button gets one.
		if(leftListener != null && rightListener != null) {
			leftButton.setOnClickListener(leftListener);
			rightButton.setOnClickListener(rightListener);
		} else if(leftListener != null && rightListener == null) {
			leftButton.setOnClickListener(leftListener);
		}
		firstRadio.setOnClickListener(firstRadioListener);
		secondRadio.setOnClickListener(secondRadioListener);
	}

}
