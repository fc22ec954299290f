/*
 * Shows a title-less dialog with an optional title, a single-choice ListView of strings, and OK
 * and Cancel buttons, and reports the checked row only when OK is tapped. Both constructors go
 * through init, which inflates the layout, injects the annotated views, and wires the shared click
 * listener and an adapter that reads straight from singleChoiceLists. Callers fill the list with
 * either setPayways overload and adjust labels and the title through chained setters. Calling show
 * displays the dialog and then widens the window.
 */
package com.ralmetix.hwmarket.assembly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.utils.system.DensityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 单选对话框<br/>
 * 封装了一个支持单选的对话框
 */
public class SingleChoiceListDialog extends Dialog
{
    @ViewInject(R.id.dialog_singleChoiceList_llBody)
    private LinearLayout llBody;
    @ViewInject(R.id.dialog_singleChoiceList_txtTitle)
    private TextView txtTitle;
    @ViewInject(R.id.dialog_singleChoiceList_lvPayway)
    private ListView lvPayWay;

    @ViewInject(R.id.dialog_singleChoiceList_vSplitLine)
    private View vSplitLine;
    @ViewInject(R.id.dialog_singleChoiceList_txtOk)
    private TextView txtOk;
    @ViewInject(R.id.dialog_singleChoiceList_txtCancel)
    private TextView txtCancel;

    /**
     * The adapter reads this list directly. For that reason the setPayways overloads clear and
     * refill it in place instead of assigning a new list.
     */
    private List<String> singleChoiceLists = new ArrayList<>();
    /**
     * Kept so that setPayways can call notifyDataSetChanged after it changes singleChoiceLists.
     */
    private BaseAdapter adapter;
    private Context context;
    private Resources resources;
    /**
     * Receives the checked row when OK is pressed. It may stay null, and then OK only closes the
     * dialog.
     */
    private OnSelectedChangedListener onSelectedChangedListener;

    /**
     * 构造
     */
    public SingleChoiceListDialog(Context context)
    {
        super(context);
        // Passing 0 leaves the window animation untouched, because init applies only values above
        // zero.
        init(context, 0);
    }

    /**
     * 构造
     *
     * @param context
     * @param windowAnimationResourceId
     */
    public SingleChoiceListDialog(Context context, int windowAnimationResourceId)
    {
        super(context);
        init(context, windowAnimationResourceId);
    }

    /**
     * Both buttons share this listener. Any click first closes the dialog, and then only the OK id
     * reports a selection. Cancel has no case of its own, so it just dismisses.
     */
    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (isShowing())
            {
                dismiss();
            }

            switch (v.getId())
            {
                case R.id.dialog_singleChoiceList_txtOk:
                    if (onSelectedChangedListener != null)
                    {
                        // The index comes from ListView's own check state, which a tap on a row
                        // updates in CHOICE_MODE_SINGLE. The string is looked up in the same list
                        // the adapter draws from, so both arguments describe one row.
                        int index = lvPayWay.getCheckedItemPosition();
                        onSelectedChangedListener.onSelectedChanged(index, singleChoiceLists.get(index));
                    }
                    break;
            }
        }
    };

    private void init(Context context, int windowAnimationResourceId)
    {
        this.context = context;
        this.resources = context.getResources();
        // requestWindowFeature must run before any content is added, or Android throws. That is
        // why it comes before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replaces the theme's window background with a transparent ColorDrawable, so only the
        // inflated layout's own drawables show.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        // An id of 0, as from the one-argument constructor, or any negative value keeps the
        // theme's default window animations.
        if (windowAnimationResourceId > 0)
        {
            getWindow().getAttributes().windowAnimations = windowAnimationResourceId;
        }
        View root = View.inflate(context, R.layout.dialog_single_choice_list, null);
        // Injection must run on the inflated root before the listeners and adapter below are set,
        // because txtOk, txtCancel and lvPayWay are null until ViewUtils.inject assigns them.
        ViewUtils.inject(this, root);
        setContentView(root);
        txtOk.setOnClickListener(listener);
        txtCancel.setOnClickListener(listener);
        // Single choice mode makes ListView track exactly one checked row, which the OK handler
        // later reads.
        lvPayWay.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvPayWay.setAdapter(adapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return singleChoiceLists.size();
            }

            @Override
            public Object getItem(int position)
            {
                return singleChoiceLists.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                // Every row reports id 0. Selection is handled by position only.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // convertView is not reused, and a new row view is inflated on every call. The row
                // layout's root must be a TextView for this cast to succeed.
                TextView item = (TextView) View.inflate(context, R.layout.listitem_single_choice_list, null);
                item.setText(singleChoiceLists.get(position));
                return item;
            }
        });
        // Marks the first position as checked while the list is still empty, before setPayways
        // supplies any items.
        lvPayWay.setItemChecked(0, true);
    }

    /**
     * 设置列表项
     *
     * @param payways
     */
    public void setPayways(String[] payways)
    {
        // Null or empty input is ignored. The previously shown items stay, so this cannot be used
        // to clear the list.
        if (payways != null && payways.length > 0)
        {
            singleChoiceLists.clear();
            // For example, passing {"A", "B"} replaces any earlier items, and the adapter then
            // reports a count of 2.
            Collections.addAll(singleChoiceLists, payways);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置事件监听器
     *
     * @param onSelectedChangedListener 选中项改变事件监听器
     */
    public void setOnSelectedChangedListener(OnSelectedChangedListener onSelectedChangedListener)
    {
        this.onSelectedChangedListener = onSelectedChangedListener;
    }

    /**
     * 获取选中项改变事件监听器
     *
     * @return 事件监听器
     */
    public OnSelectedChangedListener getOnSelectedChangedListener()
    {
        return onSelectedChangedListener;
    }

    /**
     * 赋值
     *
     * @param payways 列表项
     */
    public void setPayways(Collection<? extends String> payways)
    {
        // Follows the same rule as the array overload: a null or empty collection leaves the
        // current items untouched.
        if (payways != null && payways.size() > 0)
        {
            singleChoiceLists.clear();
            singleChoiceLists.addAll(payways);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * 设置按钮
     *
     * @param name 名称
     * @return
     */
    public SingleChoiceListDialog sePositiveButtonName(String name)
    {
        txtOk.setText(name);
        return this;
    }

    /**
     * 设置按钮
     *
     * @param strId 名称
     * @return
     */
    public SingleChoiceListDialog setPositiveButtonName(int strId)
    {
        // Resolves the resource through the Resources captured in init, then delegates to the
        // String version so both share one path and both return this for chaining.
        return sePositiveButtonName(resources.getString(strId));
    }

    /**
     * 设置按钮
     *
     * @param name 名称
     * @return
     */
    public SingleChoiceListDialog setNegitiveButtonName(String name)
    {
        txtCancel.setText(name);
        return this;
    }

    /**
     * Resource-id variant of the negative label setter. It resolves the text through resources and
     * returns this.
     */
    public SingleChoiceListDialog setNegitiveButtonName(int strId)
    {
        return setNegitiveButtonName(resources.getString(strId));
    }

    /**
     * 仅仅显示正面的按钮
     *
     * @return
     */
    public SingleChoiceListDialog setOnlyShowPositionButton()
    {
        // The divider and the Cancel view are both set to GONE, so neither keeps any layout space
        // beside the OK button.
        vSplitLine.setVisibility(View.GONE);
        txtCancel.setVisibility(View.GONE);
        return this;
    }

    /**
     * 是否显示标题栏
     *
     * @param is 是否显示标题栏
     * @return
     */
    public SingleChoiceListDialog isShowTitleBar(boolean is)
    {
        // Uses GONE rather than INVISIBLE, so a hidden title stops occupying space.
        txtTitle.setVisibility(is ? View.VISIBLE : View.GONE);
        if (!is)
        {
            // When the title is hidden, the body gets a different background drawable. Passing
            // true later makes the title visible again but does not restore the earlier
            // background.
            llBody.setBackgroundResource(R.drawable.shape_roundrect_top_white);
        }
        return this;
    }

    /**
     * Returns the title of this dialog.
     *
     * @return The title of this dialog
     */
    public String getCaption()
    {
        // Reads back whatever text the title view currently holds, including text set through the
        // resource-id overload.
        return txtTitle.getText().toString();
    }

    /**
     * Sets the caption dialog
     *
     * @param title The new title to be displayed.
     * @return
     */
    public SingleChoiceListDialog setCaption(String title)
    {
        txtTitle.setText(title);
        return this;
    }

    /**
     * Sets the caption to a new message using the passed  resource ID.
     *
     * @param strId The resource id of the text to be displayed.
     * @return
     */
    public SingleChoiceListDialog setCaption(int strId)
    {
        return setCaption(resources.getString(strId));
    }

    private void updateDialog()
    {
        DisplayMetrics displayMetrics = DeviceUtils.getScreenInfo(context);
        // The width is the screen width from DeviceUtils.getScreenInfo minus
        // DensityUtils.dp2px(context, 10). For example, a 1080-pixel screen and a result of 30
        // give 1050.
        int dialogWidth = displayMetrics.widthPixels - DensityUtils.dp2px(context, 10);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = dialogWidth;
        lp.gravity = Gravity.CENTER;
        // Writing the changed attributes back through setAttributes is what makes the window take
        // the new width and centre gravity.
        window.setAttributes(lp);
    }

    @Override
    public void show()
    {
        // updateDialog runs after super.show. The width is therefore recomputed from the current
        // screen metrics every time the dialog appears.
        super.show();
        updateDialog();
    }

    /**
     * {@link SingleChoiceListDialog} 对话框选中项改变事件接口定义<br/>
     */
    public static interface OnSelectedChangedListener
    {
        /**
         * 选中项改变事件回调方法定义
         *
         * @param index    已选定的索引
         * @param selected 已选定的值
         */
        void onSelectedChanged(int index, String selected);
    }

}
