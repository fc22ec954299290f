/*
 * Binds product grid items to the grid cell layout. The constructors record the four child view
 * ids, and initItemView registers them with the holder. setValue then looks the views up by the
 * same ids. It sizes the picture to 4:3, loads the item's first image, fills the title and price,
 * and wires the cart button. When the cart button is clicked, a logged-out user goes to the login
 * screen. Otherwise the item is copied into a single-image product entry and handed to the cart
 * helper.
 */
package com.ralmetix.hwmarket.data.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.utils.generic.CommonUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DensityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.constant.SystemConst;
import com.ralmetix.hwmarket.data.entry.CProductionInfoEntry;
import com.ralmetix.hwmarket.data.entry.ProductionInfoEntry;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 筛选列表的商品网格适配器
 */

public class ProductionGridAdapter extends BasicAdapter<CProductionInfoEntry> {
    // ==========================================================
    //  界面控件ID
    // ==========================================================
    private int imgId;
    /**
     * Layout ids used as keys for both addChildView and getChildView, so both sides must use these
     * same fields.
     */
    private int txtDes      , txtPrice  , txtTrolley;
    // ==========================================================


    public ProductionGridAdapter(Context context) {
        super(context, R.layout.griditem_production);

        this.imgId       = R.id.griditem_production_imgPic;
        this.txtDes      = R.id.griditem_production_txtDescription;
        this.txtPrice    = R.id.griditem_production_txtPrice;
        this.txtTrolley  = R.id.griditem_production_txtShoppingCart;
    }

    public ProductionGridAdapter(Context context, List<CProductionInfoEntry> dataList) {
        // Same ids as the other constructor; this one also hands an initial data list to the base
        // adapter.
        super(context, R.layout.griditem_production, dataList);

        this.imgId       = R.id.griditem_production_imgPic;
        this.txtDes      = R.id.griditem_production_txtDescription;
        this.txtPrice    = R.id.griditem_production_txtPrice;
        this.txtTrolley  = R.id.griditem_production_txtShoppingCart;
    }

    @Override
    public void initItemView(ViewHolder holder) {
        // Every id read later in setValue must be registered here, or getChildView has nothing to
        // return for it.
        holder.addChildView(imgId, txtDes, txtPrice, txtTrolley);
    }

    @Override
    public void setValue(ViewHolder holder, int position, final CProductionInfoEntry item) {
        //  --------------------------------------------------------------------------
        //  设置图片大小与显示
        RoundedImageView imgView  = (RoundedImageView)holder.getChildView(imgId);
        ViewGroup.LayoutParams imglp = imgView.getLayoutParams();
        imglp.width  = (DeviceUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 80)) / 2;
        imglp.height = imglp.width / 4 * 3;
        imgView.setLayoutParams(imglp);
        // The first image path is appended to the base address, and a null or empty list appends
        // nothing. The same drawable shows while loading and on error, and fit() scales the image
        // to the view's laid-out size.
        Picasso.with(context)
                .load(SystemConst.BASE_URL + (item.img != null && item.img.size() > 0 ? item.img.get(0) : ""))
                .placeholder(R.drawable.ic_default_nopic)
                .error(R.drawable.ic_default_nopic)
                .fit()
                .into(imgView);
        //  --------------------------------------------------------------------------
        //  设置图片大小
        ViewGroup.LayoutParams layoutParams = imgView.getLayoutParams();
        //  图片宽度为半屏宽度减去边距
        layoutParams.width  = DeviceUtils.getScreenWidth(context) / 2 - DensityUtils.dip2px(context, 15);
        //  4:3显示
        layoutParams.height = layoutParams.width / 4 * 3;
        // Reassigning the mutated params triggers a new layout. For example, on a 1080px-wide
        // screen at density 3, the width is 540 - 45 = 495 and the height is 495/4*3 = 369, since
        // the integer division happens first.
        imgView.setLayoutParams(layoutParams);

        ((TextView)holder.getChildView(txtDes)).setText(item.title);
        ((TextView)holder.getChildView(txtPrice)).setText("￥" + FormatUtils.formatPrice(item.hw_price));
        View trolley=holder.getChildView(txtTrolley);
        // The listener captures the final item, so each cell's click acts on the item bound at
        // this position.
        trolley.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserToken.loginInfo==null){
                    // Casts the context to Activity, so the adapter must be built with an Activity
                    // context or a click throws ClassCastException.
                    ActivityUtils.goForward((Activity)context, LoginActivity.class,false);
                }else {
                // Copies only id, price, name, title and the first image path; market_price and
                // inventory stay 0.
                ProductionInfoEntry data=new ProductionInfoEntry();
                data.hw_price=item.hw_price;
                data.id=item.id;
                data.img= item.img != null && item.img.size() > 0 ? item.img.get(0) : "";
                data.name=item.name;
                data.title=item.title;
                // Passes the clicked view and the copied entry, with 1 as the last argument.
                CommonUtils.put2trolley((Activity)context,v,data,1);
                }
            }
        });
    }
}
