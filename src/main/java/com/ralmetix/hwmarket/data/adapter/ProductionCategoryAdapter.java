/*
 * Renders each product category as a row with an icon, a name, a more link and an inner grid of
 * that category's products. Picasso loads the icon from a fixed base address plus the entry's icon
 * path. Tapping more opens ShoppingCategoryActivity with the category id and name, and tapping a
 * grid cell opens ProductionDetailActivity with that product's id. Both navigations cast the
 * adapter's context to Activity, so the adapter must be built with an Activity.
 */
package com.ralmetix.hwmarket.data.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.widget.InnerGridView;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.entry.CProductionInfoEntry;
import com.ralmetix.hwmarket.data.entry.CategoryProductionInfoEntry;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
import com.ralmetix.hwmarket.ui.shopping.ShoppingCategoryActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProductionCategoryAdapter extends BasicAdapter<CategoryProductionInfoEntry> {

    private static final int id_titleBoard = R.id.listitem_categoryProduction_llTitleBoard;
    private static final int id_imgIcon = R.id.listitem_categoryProduction_imgIcon;
    private static final int id_txtCategory = R.id.listitem_categoryProduction_textView;
    private static final int id_txtMoreProduction = R.id.listitem_categoryProduction_txtMore;
    private static final int id_gridProduction = R.id.listitem_categoryProduction_innerGvProduction;

    public ProductionCategoryAdapter(Context context) {
        super(context, R.layout.listitem_category_production);
    }

    public ProductionCategoryAdapter(Context context, List<CategoryProductionInfoEntry> dataList) {
        super(context, R.layout.listitem_category_production, dataList);
    }

    @Override
    public void initItemView(ViewHolder viewHolder) {
        viewHolder.addChildView(id_titleBoard, id_imgIcon, id_txtCategory, id_txtMoreProduction, id_gridProduction);
    }

    @Override
    public void setValue(ViewHolder viewHolder, int position, final CategoryProductionInfoEntry data) {
        // The icon view is cast to RoundedImageView, so the row layout must declare that type at
        // id_imgIcon.
        RoundedImageView imgView = (RoundedImageView) viewHolder.getChildView(id_imgIcon);
        Picasso.with(context)
                .load("http://www.market.example/" + data.icon)
                .placeholder(R.drawable.ic_default_nopic)
                .error(R.drawable.ic_default_nopic)
                .into(imgView);

        TextView txtCategory = (TextView) viewHolder.getChildView(id_txtCategory);
        txtCategory.setText(data.name);

        View txtMoreProduction = viewHolder.getChildView(id_txtMoreProduction);
        // A new listener is set on every bind and captures this bind's data, so a recycled row
        // opens the category it now shows.
        txtMoreProduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putInt("catid", data.id);
                bundle.putString("title", data.name);

                ActivityUtils.goForward((Activity) context, ShoppingCategoryActivity.class, bundle, false);
            }
        });

        InnerGridView innerGridView = (InnerGridView) viewHolder.getChildView(id_gridProduction);
        // Each bind builds a fresh ProductionGridAdapter over data.goodlist, so the grid follows
        // the category currently bound to the row.
        innerGridView.setAdapter(new ProductionGridAdapter(context, data.goodlist));
        innerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The grid position is used directly as an index into data.goodlist, the list the
                // grid adapter was built from.
                CProductionInfoEntry goods = data.goodlist.get(i);
                Bundle bundle = new Bundle();
                bundle.putInt("id", goods.id);
                ActivityUtils.goForward((Activity) context, ProductionDetailActivity.class, bundle, false);
            }
        });
    }
}
