/*
 * Shows a dimmed, translucent dialog in which the user renames the puppy and picks one of three
 * options. The constructor only stores the title and the click handlers. onCreate inflates the
 * layout, wires the handlers to the buttons and radio buttons, and saves every non-empty edit of
 * the name field to the puppy_name preference as it is typed.
 */
package joon.pat_puppy;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class CustomDialog extends Dialog {
    private String title;
    private String content;
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;
    private TextView titleView;
    private TextView contentView;
    private Button leftButton;
    private Button rightButton;

    private EditText nameEdit;

    private RadioButton firstRadio, secondRadio, thirdRadio;
    private View.OnClickListener optionOneListener, optionTwoListener, optionThreeListener;

    private Context context;

    public CustomDialog(Context context, String title,
                        View.OnClickListener leftListener, View.OnClickListener optionOneListener,
                        View.OnClickListener optionTwoListener, View.OnClickListener optionThreeListener){
        // The translucent, title-less theme lets the dimming set in onCreate show the screen
        // behind.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.title = title;
        this.leftListener = leftListener;
        this.optionOneListener = optionOneListener;
        this.optionTwoListener = optionTwoListener;
        this.optionThreeListener = optionThreeListener;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams is applied to the window, turning on FLAG_DIM_BEHIND with a 0.8
        // darkening of whatever lies behind.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.activity_custom_dialog);
        titleView = findViewById(R.id.txt_title);
        contentView = findViewById(R.id.txt_content);
        leftButton = findViewById(R.id.btn_left);
        rightButton = findViewById(R.id.btn_right);
        nameEdit = findViewById(R.id.edittext);
        firstRadio = findViewById(R.id.radio0);
        secondRadio = findViewById(R.id.radio1);
        thirdRadio = findViewById(R.id.radio2);

        titleView.setText(title);
        contentView.setText(content);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();

        // The stored name, or the app name when none is saved, appears only as a hint, so the
        // field itself starts empty.
        String name = prefs.getString("puppy_name", context.getResources().getString(R.string.app_name));
        nameEdit.setHint(name);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke that leaves text is saved at once with apply, which writes in the
                // background. Clearing the field saves nothing, so the last non-empty name stays
                // stored: typing "Bo" saves "B" then "Bo", and deleting both characters leaves "B"
                // saved.
                if (!s.toString().equals("")) {
                    editor.putString("puppy_name", s.toString());
                    editor.apply();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The right button gets a listener only when both listeners are non-null; with only
        // leftListener set, just the left button is wired.
        if (leftListener != null && rightListener != null) {
            leftButton.setOnClickListener(leftListener);
            rightButton.setOnClickListener(rightListener);
        } else if (leftListener != null && rightListener == null) {
            leftButton.setOnClickListener(leftListener);
        }

        // These listeners are attached as given, so a null one leaves that radio button without a
        // click handler.
        firstRadio.setOnClickListener(optionOneListener);
        secondRadio.setOnClickListener(optionTwoListener);
        thirdRadio.setOnClickListener(optionThreeListener);
    }
}
