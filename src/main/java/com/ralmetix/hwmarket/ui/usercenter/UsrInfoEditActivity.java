/*
 * Lets the user edit nickname, address, birthday and sex, with the fields prefilled from
 * UserToken.usrinfo. The birthday is picked in a CalendarDialog that opens on the current text's
 * date and writes back a yyyy-MM-dd string. Submit checks that the nickname is 6 to 16 characters,
 * then posts the form to the edit endpoint. On a state-true, code-0 response it updates the
 * in-memory UserToken data, posts a UsrInfoChangeEvent through EventBus and finishes; otherwise it
 * shows an error toast.
 */
package com.ralmetix.hwmarket.ui.usercenter;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.CalendarDialog;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.data.entry.EditUsrInfoEntry;
import com.ralmetix.hwmarket.data.event.UsrInfoChangeEvent;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

@BackAction(isControlBack = true)
@ContentView(R.layout.activity_usr_info_edit)
public class UsrInfoEditActivity extends BasicActivity implements CalendarDialog.OnCalendarButtonClickListener {
    @ViewInject(R.id.pUsrinfoEdit_etNickName)
    private EditText etNickName;
    @ViewInject(R.id.pUsrinfoEdit_etAddr)
    private EditText etAddr;
    @ViewInject(R.id.pUsrinfoEdit_txtBirth)
    private TextView txtBirth;
    @ViewInject(R.id.pUsrinfoEdit_rgSex)
    private RadioGroup rgSex;
    @ViewInject(R.id.pUsrinfoEdit_rbMale)
    private RadioButton rbMan;

    private CalendarDialog calendarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One dialog is created per activity and reused on every tap; this activity receives its
        // button clicks.
        calendarDialog = new CalendarDialog(this, R.style.ActionSheetAnimationStyle, null);
        calendarDialog.setOnCalendarButtonClickListener(this);

        //UI上的信息初始化
        if (UserToken.usrinfo != null) {
            etNickName.setText(UserToken.usrinfo.nickname);
            etAddr.setText(UserToken.usrinfo.address);
            txtBirth.setText(UserToken.usrinfo.birthday);
            // Sex 0 selects female and any other value selects male.
            rgSex.check(UserToken.usrinfo.sex == 0 ? R.id.pUsrinfoEdit_rbFemale : R.id.pUsrinfoEdit_rbMale);
        }
    }

    @OnClick(value = {R.id.header_generic_imgIcoLeft, R.id.pUsrinfoEdit_llBirth, R.id.pUsrinfoEdit_txtSubmit})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.header_generic_imgIcoLeft:
                ActivityUtils.goBack(this);
                break;
            case R.id.pUsrinfoEdit_llBirth:
                showCalendarDialog();
                break;
            case R.id.pUsrinfoEdit_txtSubmit:
                if (isValidate()) {
                    editUsrInfo();
                }
                break;
        }
    }

    @Override
    public void onCalendarButtonClickListener(Dialog dialog, View view) {
        // The dialog closes on any button, but only OK applies the date, so cancel leaves the
        // birthday text unchanged.
        if (dialog.isShowing()) dialog.dismiss();
        if (view.getId() == R.id.dialog_calendar_txtOk) {
            Date selectedDate = calendarDialog.getSelectedDate();
            // With no date selected the field keeps its previous text.
            if (selectedDate != null)
                txtBirth.setText(FormatUtils.date2String(selectedDate, "yyyy-MM-dd"));
        }
    }

    //显示日历控件
    private void showCalendarDialog() {
        String txtCalendar = txtBirth.getText().toString();
        // The calendar is positioned on the current birthday only when the text parses; empty or
        // unparsable text leaves the dialog's calendar as it was.
        if (!TextUtils.isEmpty(txtCalendar)) {
            Date date = FormatUtils.string2Date(txtCalendar, "yyyy-MM-dd");
            if (date != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendarDialog.setCurrentCalendar(calendar);
            }
        }
        calendarDialog.show();
    }

    //修改前验证;
    private boolean isValidate() {
        boolean isValidate = false;
        String nickName = etNickName.getText().toString();
        // The empty case is checked first so it gets its own message rather than the length error.
        if (nickName.isEmpty()) {
            ToastUtils.showGenericToast(this, R.string.Usr_InfoEdit_NickName_IsEmpty);
        } else if (nickName.length() < 6 || nickName.length() > 16) {
            ToastUtils.showGenericToast(this, R.string.Usr_InfoEdit_NickName_LengthIsErr);
        } else {
            isValidate = true;
        }
        return isValidate;
    }

    //修改用户信息;
    private void editUsrInfo() {
        // Values are captured as finals so that on success the callback stores exactly what was
        // sent, even if the fields change while the request runs.
        final String nickname = etNickName.getText().toString();
        final String address = etAddr.getText().toString();
        final String birthday = txtBirth.getText().toString();
        // Encodes male as 1 and female as 0, the same mapping onCreate uses when reading sex.
        final int sex = rbMan.isChecked() ? 1 : 0;

        final ProgressDialog progressDialog = ProgressDialog.show(this, R.string.Usr_InfoEdit_Loading);

        RequestParams param = new RequestParams();
        // Requires a logged-in user, because loginInfo is dereferenced here.
        param.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
        param.addBodyParameter("nickname", nickname);
        param.addBodyParameter("sex", String.valueOf(sex));
        param.addBodyParameter("address", address);
        param.addBodyParameter("birthday", birthday);

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_EDIT_INFO, param, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ViewHelper.letDialogDismiss(progressDialog);
                dealEditReponseResult(responseInfo.result, nickname, address, birthday, sex);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ViewHelper.letDialogDismiss(progressDialog);
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    //处理用户返回的信息
    private void dealEditReponseResult(String result, String nickname, String address, String birthday, int sex) {
        try {
            Gson gson = new Gson();
            BasicResultModel<EditUsrInfoEntry> model = gson.fromJson(result, new TypeToken<BasicResultModel<EditUsrInfoEntry>>() {
            }.getType());
            if (model.state && model.code == 0) {
                // Only the id comes from the response; the profile fields are updated from the
                // submitted values, not from server data.
                UserToken.loginInfo.id = model.list.id;
                UserToken.usrinfo.nickname = nickname;
                UserToken.usrinfo.address = address;
                UserToken.usrinfo.birthday = birthday;
                UserToken.usrinfo.sex = sex;

                // Subscribers receive the updated usrinfo object before the screen closes.
                EventBus.getDefault().post(new UsrInfoChangeEvent(false, UserToken.usrinfo));
                finish();
            } else {
                // The message is resolved by a resource name built from the code, e.g. code 3
                // gives the string resource "Usr.InfoEdit.Err.3"; the screen stays open for
                // another try.
                ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Usr.InfoEdit.Err." + model.code, "string"));
            }
        } catch (Exception e) {
            // A parse failure, or any exception while applying the result, shows the generic
            // server error and keeps the screen open.
            e.printStackTrace();
            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
        }
    }
}
