/*
 * Tests the profile editor. The first test reaches it from the user centre with the profile
 * already loaded, changes every field, and checks both the user centre and what the server now
 * stores. The second test opens the editor with nothing loaded to check the nickname refusals, a
 * cancelled calendar and an expired session. pickBirthday drives the calendar dialog, and
 * serverProfile reads the stored profile without going through any screen.
 */
package com.ralmetix.hwmarket.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.RadioButton;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: edit the profile (nickname, sex, address, birthday picked in CalendarDialog). */
public class UsrInfoEditActivityTest extends AppTestBase {

    /** Opens the birthday's calendar, picks a date and taps the given button; returns the year it opened on. */
    private static int pickBirthday(UsrInfoEditActivity edit, int year, int month, int day, int button) {
        // The picker's year is read before updateDate so the caller can check which date the
        // calendar opened on. DatePicker months count from 0, so (2000, 0, 2) appears as
        // 2000-01-02.
        click(edit, R.id.pUsrinfoEdit_llBirth);
        Dialog calendar = ShadowDialog.getLatestDialog();
        assertTrue(calendar.isShowing());
        DatePicker picker = calendar.findViewById(R.id.dialog_calendar_dpDate);
        int shown = picker.getYear();
        picker.updateDate(year, month, day);
        calendar.findViewById(button).performClick();
        assertFalse(calendar.isShowing());
        return shown;
    }

    /** The profile as the server now holds it (api_user/info). */
    private static String serverProfile() throws Exception {
        // The raw response text is returned, and callers check it by substring.
        RequestParams params = new RequestParams();
        params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
        return NetworkUtils.send(HttpRequest.HttpMethod.POST, 8, params);
    }

    @Test
    public void editedProfileIsSavedAndShownInTheUserCentre() throws Exception {
        MainActivity main = StartTest.start();
        login(main);
        click(main, R.id.pMain_txtUsercenter);
        // Waiting for the nickname makes sure the user centre has loaded the profile before the
        // editor opens, since the editor shows those values.
        waitFor(() -> "HW演示用户".equals(text(main, R.id.fUserinfo_txtNickName)));
        click(main, R.id.fUserinfo_txtLvItem1);
        Intent next = opened(main, UsrInfoEditActivity.class);
        UsrInfoEditActivity edit = open(UsrInfoEditActivity.class, next);
        assertEquals("HW演示用户", text(edit, R.id.pUsrinfoEdit_etNickName));
        assertEquals("1990-05-20", text(edit, R.id.pUsrinfoEdit_txtBirth));
        assertTrue(((RadioButton) edit.findViewById(R.id.pUsrinfoEdit_rbMale)).isChecked());

        type(edit, R.id.pUsrinfoEdit_etNickName, "NewNick1");
        type(edit, R.id.pUsrinfoEdit_etAddr, "上海市样板街 2 号");
        edit.findViewById(R.id.pUsrinfoEdit_rbFemale).performClick();
        // 1990 is the year of the current birthday 1990-05-20, which shows that the calendar opens
        // on the date already set.
        assertEquals(1990, pickBirthday(edit, 2000, 0, 2, R.id.dialog_calendar_txtOk));
        assertEquals("2000-01-02", text(edit, R.id.pUsrinfoEdit_txtBirth));
        click(edit, R.id.pUsrinfoEdit_txtSubmit);

        // Once the screen finishes, the user centre already shows the new nickname, so it is
        // asserted without a wait.
        waitFor(edit::isFinishing);
        assertEquals("NewNick1", text(main, R.id.fUserinfo_txtNickName));
        String saved = serverProfile();
        // Choosing the female radio is stored as "sex":0. Each field is matched as a substring of
        // the JSON text.
        for (String field : new String[] {"\"nickname\":\"NewNick1\"", "\"sex\":0", "\"birthday\":\"2000-01-02\"",
                "\"address\":\"上海市样板街 2 号\""}) {
            assertTrue(saved, saved.contains(field));
        }
    }

    @Test
    public void nicknameChecksCancelledCalendarAndAnExpiredSession() {
        UsrInfoEditActivity edit = open(UsrInfoEditActivity.class);
        login(edit);
        // Opened directly, the editor starts with an empty nickname, so the first submit is
        // refused locally and the toast is read at once.
        click(edit, R.id.pUsrinfoEdit_txtSubmit);
        assertEquals(str(R.string.Usr_InfoEdit_NickName_IsEmpty), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.pUsrinfoEdit_etNickName, "Nick5");
        // "Nick5" is refused on length, while "NewNick1" passes later.
        click(edit, R.id.pUsrinfoEdit_txtSubmit);
        assertEquals(str(R.string.Usr_InfoEdit_NickName_LengthIsErr), ShadowToast.getTextOfLatestToast());
        // cancel leaves the birthday as it was
        pickBirthday(edit, 2000, 0, 2, R.id.dialog_calendar_txtCancel);
        assertEquals("", text(edit, R.id.pUsrinfoEdit_txtBirth));

        type(edit, R.id.pUsrinfoEdit_etNickName, "NewNick1");
        // With an unknown key the server answers 1001, and the editor stays open.
        UserToken.loginInfo.loginkey = "expired";
        click(edit, R.id.pUsrinfoEdit_txtSubmit);
        waitForToast(str(R.string.Usr_InfoEdit_Err_1001));
        assertFalse(edit.isFinishing());
    }
}
