/*
 * Collects a name, phone, email and comment from a support form and emails them as plain text.
 * When the submit button is released, the four fields are checked in that order, and the first
 * empty one shows its message through MainActivity and stops the submission. Otherwise the body is
 * built and handed to MultiMailSender on a new thread, and MainActivity shows success or failure
 * according to the boolean that sendTextMail returns.
 */
package com.belririo.tempur_china.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.apkfuns.logutils.LogUtils;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.util.MultiMailSender;

import org.apache.commons.lang3.StringUtils;

public class SupportFragment extends Fragment {
    public static final String TAG = "SupportFragment";
    private EditText editName;
    private EditText editPhone;
    private EditText editEmail;
    private EditText editComment;
    private Button btnSubmit;
    /**
     * Assigned in onActivityCreated and used both for validation messages and for the send result.
     */
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mview = inflater.inflate(R.layout.support, container, false);
        editName = (EditText) mview.findViewById(R.id.edit_name);
        editPhone = (EditText) mview.findViewById(R.id.edit_phone);
        editEmail = (EditText) mview.findViewById(R.id.edit_email);
        editComment=(EditText)mview.findViewById(R.id.edit_comment);
        btnSubmit=(Button)mview.findViewById(R.id.btnSubmit);

        return mview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        ButtonListener listener=new ButtonListener();
        btnSubmit.setOnTouchListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * onTouch returns true for every event, so the button consumes all touches; submission happens
     * only on ACTION_UP.
     */
    class ButtonListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()){
                case R.id.btnSubmit:
                    if (event.getAction()== MotionEvent.ACTION_UP){
                        String sName=editName.getText().toString();
                        String sPhone=editPhone.getText().toString();
                        String sEmail=editEmail.getText().toString();
                        String sComment=editComment.getText().toString();
                        String sTitle="Product_AU_APP_Support";
                        // For example, the inputs A, 1, a@b and hi produce "Name: A\nPhone:
                        // 1\nEmail: a@b\nComment: hi".
                        String sContent="Name: "+sName+"\nPhone: "+sPhone+"\nEmail: "+sEmail+"\nComment: "+sComment;
                        LogUtils.d("Send Email:\n"+sContent);
                        // isEmpty rejects only zero-length text, so a field holding only spaces
                        // passes the check.
                        if (StringUtils.isEmpty(sName)){
                            mainActivity.showMessage(R.string.name_is_empty);
                            return true;
                        }
                        if (StringUtils.isEmpty(sPhone)){
                            mainActivity.showMessage(R.string.phone_is_empty);
                            return true;
                        }
                        if (StringUtils.isEmpty(sEmail)){
                            mainActivity.showMessage(R.string.email_is_empty);
                            return true;
                        }
                        if (StringUtils.isEmpty(sComment)){
                            mainActivity.showMessage(R.string.comment_is_empty);
                            return true;
                        }
                        // Runs the SMTP send on a background thread, because Android throws
                        // NetworkOnMainThreadException for network I/O on the main thread. Each
                        // valid release starts a new thread, so repeated taps send repeated mails.
                        Thread thread=new Thread(){
                            @Override
                            public void run() {
                                MultiMailSender.MultiMailSenderInfo info=new MultiMailSender.MultiMailSenderInfo();
                                info.setMailServerHost("smtp.163.com");
                                info.setMailServerPort("25");
                                info.setValidate(true);
                                info.setUserName("sender@mail.example");
                                info.setPassword("YOUR_MAIL_PASSWORD");
                                info.setFromAddress("sender@mail.example");
                                info.setToAddress("support@company.example");
                                info.setSubject(sTitle);
                                info.setContent(sContent);
                                MultiMailSender sender = new MultiMailSender();
                                if (sender.sendTextMail(info)) {
                                    mainActivity.showMessage(R.string.send_success);
                                } else {
                                    mainActivity.showMessage(R.string.send_failure);
                                }
                            }
                        };
                        thread.start();
                    }
                    break;
            }

            // The event is consumed even when validation fails early.
            return true;
        }
    }

}
