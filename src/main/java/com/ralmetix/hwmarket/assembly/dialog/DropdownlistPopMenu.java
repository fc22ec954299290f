/*
 * Popup list built from MenuItemInfo rows: addItems inflates one text row per item into the
 * container, and a row's click stores that item, closes the popup and then reports it. The
 * selected item stays null until the first tap and is kept across later showings.
 */
package com.ralmetix.hwmarket.assembly.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;

import java.util.List;

/**
 * 下拉菜单<br/>
 * Lists the item texts under its anchor. A tap remembers the item as the selected one,
 * closes the menu and tells the listener.
 */
public class DropdownlistPopMenu extends PopupWindow
{
    private Context context;
    private LinearLayout llItems;
    private MenuItemInfo selectedItem;
    private OnValueChangedListener onValueChangedListener;

    public DropdownlistPopMenu(Context context)
    {
        super(context);
        this.context = context;
        View root = View.inflate(context, R.layout.popmenu_dropdownlist, null);
        llItems = (LinearLayout) root.findViewById(R.id.popmenu_dropdownlist_llItems);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, outside-touchable and a non-null background together let a touch outside the
        // list or the back key close the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * 添加菜单项
     */
    public void addItems(List<MenuItemInfo> items)
    {
        // Rows are appended, so a second call adds after the existing ones; an empty list adds
        // nothing.
        for (final MenuItemInfo item : items)
        {
            TextView txtItem = (TextView) View.inflate(context, R.layout.popmenu_dropdownlist_item, null);
            txtItem.setText(item.itemText);
            txtItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Stored before the listener runs, so getSelectedItem already returns this
                    // item inside onValueChanged.
                    selectedItem = item;
                    dismiss();
                    if (onValueChangedListener != null)
                    {
                        // The reported position is the item's own position field, not its index in
                        // the list passed to addItems.
                        onValueChangedListener.onValueChanged(item.position, item);
                    }
                }
            });
            llItems.addView(txtItem, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener)
    {
        this.onValueChangedListener = onValueChangedListener;
    }

    /**
     * 获取选中项，未选择时为 null
     */
    public MenuItemInfo getSelectedItem()
    {
        return selectedItem;
    }

    /**
     * 菜单项
     */
    public static class MenuItemInfo
    {
        /** 显示文字 */
        public String itemText;
        /** 位置 */
        public int position;
        /** 绑定值 */
        public int bindId;
    }

    /**
     * 选中项改变事件
     */
    public interface OnValueChangedListener
    {
        void onValueChanged(int position, MenuItemInfo item);
    }
}
